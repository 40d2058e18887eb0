/*
 * Creates a single DeviceControler when the app process starts, so every caller of
 * getDeviceControler() shares one connection and its listeners.
 */
package com.sellavex.hardtool;

import android.app.Application;

public class DeviceApplication extends Application {

    private DeviceControler mDeviceControler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create device controller
        mDeviceControler = new DeviceControler();
    }

    public DeviceControler getDeviceControler() {
        return mDeviceControler;
    }

}
