/*
 * Sets up app-wide services when the process starts and keeps the application as a static Context.
 * onCreate runs these steps in order: crash reporting, lifecycle injection, debug-flag sync,
 * logging, NoSQL storage keyed by the package name, and BLE setup. It then stores itself in
 * mContext. Any caller of getContenxt must run after onCreate has made that assignment.
 */
package com.zenlerex.bleaircleaner

import android.annotation.SuppressLint
import android.content.Context
import android.os.StrictMode
import android.support.multidex.MultiDex

import com.dhh.rxlifecycle2.RxLifecycle
import com.zenlerex.baselibrary.database.NoSQL
import com.zenlerex.baselibrary.utils.AndroidUtils
import com.zenlerex.baselibrary.utils.AppUtils
import com.zenlerex.baselibrary.utils.LogUtil
import com.zenlerex.library.bluetooth.BleManager
import com.tencent.bugly.Bugly

import io.flutter.app.FlutterApplication

class AirCleanerApplication : FlutterApplication() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var mContext: Context

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate assigns mContext,
         * since it is lateinit.
         */
        fun getContenxt(): Context {
            return mContext
        }

    }

    override fun onCreate() {
        super.onCreate()

        //初始化腾讯Bugly
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false);

        RxLifecycle.injectRxLifecycle(this)

        //同步Debug Log开关
        AppUtils.syncIsDebug(this)

        // 初始化日志
        LogUtil.init()

        // 初始化NoSQl数据
        NoSQL.init(this, AndroidUtils.getPackageName(this))

        // 初始化蓝牙
        BleManager.getInstance().init(this)

        mContext = this

        //设置空的VM策略，不再检测文件Uri暴露
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the initializers above.
        MultiDex.install(this)
    }

}
