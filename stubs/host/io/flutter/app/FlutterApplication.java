// Stand-in for the Flutter engine's FlutterApplication (a host program that no registry serves):
// the Application that a Flutter app extends. The engine's own start-up is not rebuilt here.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
