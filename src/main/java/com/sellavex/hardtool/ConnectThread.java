/*
 * Opens an insecure RFCOMM connection to a Bluetooth device on its own thread and then hands the
 * open socket to a new ConnectedThread, which does all reading and writing. The socket is created
 * in the constructor, but connect() only runs in run(), after discovery is cancelled. Every
 * failure is posted to the shared handler as MESSAGE_ERROR, with a text prefix naming the step
 * that failed. cancel() may be called from another thread and closes the socket, which makes a
 * blocking connect() fail.
 */
package com.sellavex.hardtool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class ConnectThread extends Thread {

    static final String TAG = "ConnectThread";

    /**
     * The standard Bluetooth Serial Port Profile UUID, so the socket targets the device's SPP
     * service record.
     */
    static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private DeviceControler.ConnectionHandler mHandler;
    private final BluetoothSocket mmSocket;
    private final BluetoothAdapter mBluetoothAdapter;

    public ConnectThread(DeviceControler.ConnectionHandler handler, BluetoothDevice device, BluetoothAdapter adapter) {
        mHandler = handler;
        mBluetoothAdapter = adapter;

        BluetoothSocket tmp = null;

        try {
            tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
        } catch (IOException e) {
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "ConnectThread CTOR: " + e.getMessage()).sendToTarget();
        }

        // Left null if creation failed, and both run() and cancel() test for that.
        mmSocket = tmp;
    }

    @Override
    public void run() {
        // The constructor has already reported a socket that could not be created.
        if (mmSocket == null) {
            return;
        }
        // Discovery is stopped first because an active scan slows down connect().
        mBluetoothAdapter.cancelDiscovery();

        try {
            Log.i(TAG, "Socket connect opening...");
            mmSocket.connect();
            Log.i(TAG, "Socket attached!");
        } catch (IOException connectException) {
            // On failure no ConnectedThread is created.
            try {
                mmSocket.close();
                mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "connectException: " + connectException.getMessage()).sendToTarget();
            } catch (IOException closeException) {
                mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "closeException: " + closeException.getMessage()).sendToTarget();
            }
            return;
        }

        // Manage connection socket
        manageConnectedSocket(mmSocket);
    }

    private void manageConnectedSocket(BluetoothSocket socket) {
        // The new thread takes over the socket, and this thread ends right after starting it.
        new ConnectedThread(mHandler, socket).start();
    }

    public void cancel() {
        if (mmSocket == null) {
            return;
        }
        try {
            mmSocket.close();
        } catch (IOException e) {
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "cancel(): " + e.getMessage()).sendToTarget();
        }
    }
}
