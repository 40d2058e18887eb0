/*
 * Part of the device stand-in: Robolectric does not shadow the insecure RFCOMM socket that
 * ConnectThread asks for, so this shadow hands the app the stand-in's socket.
 */
package com.sellavex.hardtool;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSellaVexDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return SellaVexDevice.open();
    }
}
