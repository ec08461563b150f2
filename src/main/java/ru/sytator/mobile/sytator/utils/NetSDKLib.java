package ru.sytator.mobile.sytator.utils;

import android.util.Log;

import com.company.NetSDK.INetSDK;

/**
 * Keeps the camera vendor's SDK initialised for the whole process: set up once when the
 * application starts and released when it ends.
 */
public class NetSDKLib {

    private static NetSDKLib instance;
    private boolean initialized;

    public static synchronized NetSDKLib getInstance() {
        if (instance == null) {
            instance = new NetSDKLib();
        }
        return instance;
    }

    public synchronized void init() {
        if (!initialized) {
            initialized = INetSDK.Init(null);
            if (!initialized) Log.e("NetSDKLib", "NetSDK init failed");
        }
    }

    public synchronized void cleanup() {
        if (initialized) {
            INetSDK.Cleanup();
            initialized = false;
        }
    }
}
