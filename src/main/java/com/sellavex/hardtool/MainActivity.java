/*
 * Launcher screen: it readies the app folders, takes the device controller shared through the
 * application, and on the connect button looks up the bonded device by name and asks the
 * controller to connect. The controller answers through the listener methods: connecting and
 * errors are written to the status text, and a finished connection opens the live screen.
 */
package com.sellavex.hardtool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import su.bukin.spploader.R;

/**
 * Launcher screen: prepares the folders, finds the bonded device and connects to it, then opens
 * the live screen.
 */
public class MainActivity extends Activity implements View.OnClickListener, DeviceControler.DeviceControlerListener {

    private DeviceControler mDeviceControler;
    private TextView mStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The launcher tests show the effect: each launch creates the files folder and empties the
        // firmware folder.
        FileManager.checkFolders(this);
        // Use deviceControler from global application context, so it can be controlled from any activity
        mDeviceControler = ((DeviceApplication) getApplication()).getDeviceControler();
        mDeviceControler.setDeviceControlListener(this);
        mStatusTextView = findViewById(R.id.statusTextView);
        findViewById(R.id.connectButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The other screens take the listener over while they are in front.
        mDeviceControler.setDeviceControlListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null adapter means the phone has no Bluetooth, so that case is checked together with
        // Bluetooth being turned off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            mStatusTextView.setText("Bluetooth is off or missing. Please turn it on!");
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Calling equals on the constant keeps a device with a null name from throwing; the
            // first match wins and the loop stops.
            if (DeviceControler.DEVICE_NAME.equals(device.getName())) {
                mDeviceControler.connect(device);
                return;
            }
        }
        mStatusTextView.setText("Device " + DeviceControler.DEVICE_NAME + " is not paired. Please pair it with PIN " + DeviceControler.DEVICE_PIN + "!");
    }

    @Override
    public void OnDeviceConnecting() {
        mStatusTextView.setText("Connecting to " + DeviceControler.DEVICE_NAME + "...");
    }

    @Override
    public void OnDeviceConnected() {
        startActivity(new Intent(this, LiveActivity.class));
    }

    @Override
    public void OnDeviceError(String message) {
        // The controller's message is shown as it is, for example text starting with
        // "connectException: " when the connect fails.
        mStatusTextView.setText(message);
    }

    @Override
    public void OnDeviceDisconnected() {

    }
}
