/*
 * Runs once per process in onCreate before other components start. It stores a static application
 * context, initialises Realm, installs a global RxJava error handler and initialises NetSDKLib,
 * and onTerminate cleans up NetSDKLib.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;

import ru.sytator.mobile.sytator.utils.NetSDKLib;

public class SYTATORApplication extends MultiDexApplication {

    /**
     * Null until onCreate runs, so getAppContext must not be used before then.
     */
    public static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = this;
        Realm.init(this);
        // Errors that RxJava cannot deliver to any subscriber are logged here instead of going to
        // the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(e -> Log.e("UNCAUGHT RX", e.getMessage(), e));
        NetSDKLib.getInstance().init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NetSDKLib.getInstance().cleanup();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
