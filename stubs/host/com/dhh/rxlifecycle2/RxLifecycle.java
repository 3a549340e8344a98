// Stand-in for the RxLifecycle library (not served by a reachable registry). The app binds no
// stream to a lifecycle, so injecting it into the Application has nothing to set up.
package com.dhh.rxlifecycle2;

import android.app.Application;

public class RxLifecycle {

    public static void injectRxLifecycle(Application application) {
    }
}
