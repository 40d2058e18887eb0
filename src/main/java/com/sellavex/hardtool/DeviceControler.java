/*
 * Front end that screens use to drive the device. connect() starts a ConnectThread, which builds a
 * ConnectedThread, and both threads report back by posting messages to a ConnectionHandler.
 * handleMessage adopts the connected thread, passes parsed replies to whichever listeners are set,
 * and switches the state. The state picks the polling timer: LIVE sends TrigI every 50 ms,
 * SETTINGS sends TrigV every 1000 ms, and IDLE or any other value stops both. The command methods
 * do nothing until a ConnectedThread has been adopted, and close() cancels both threads and clears
 * their references.
 */
package com.sellavex.hardtool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for manage device from Activity
 */
public class DeviceControler {

    static final String TAG = "DeviceControler";

    static final String DEVICE_NAME = "SellaVex";
    static final String DEVICE_PIN = "1234";

    /**
     * Used as msg.what by both threads and switched on in handleMessage.
     */
    static final int MESSAGE_READ = 1;
    static final int MESSAGE_CONNECTED = 2;
    static final int MESSAGE_ERROR = 3;
    static final int MESSAGE_DISCONNECTED = 4;
    static final int MESSAGE_UNKNOWN_RESPONSE = 5;
    static final int MESSAGE_STATE_RESPONSE = 6;
    static final int MESSAGE_SETTINGS_RESPONSE = 7;
    static final int MESSAGE_WRITE_RESPONSE = 8;

    /**
     * Only LIVE and SETTINGS start a timer; PROGRAMMING falls to the default branch and stops
     * both, so nothing polls the device while pages are written.
     */
    static final int IDLE = 0;
    static final int LIVE = 1;
    static final int SETTINGS = 2;
    static final int PROGRAMMING = 3;

    /**
     * Timer periods in milliseconds.
     */
    static final int SETTINGS_PERIOD = 1000;
    static final int LIVE_PERIOD = 50;

    /**
     * Static, so each new DeviceControler replaces it, and connect() passes whichever handler is
     * current to the threads.
     */
    static private ConnectionHandler mHandler;

    // Timers
    private Timer mLiveTimer = new Timer();
    /**
     * Each timer is set to null when stopped and rebuilt on the next start, because a cancelled
     * java.util.Timer throws IllegalStateException if it is scheduled again.
     */
    private Timer mSettingsTimer = new Timer();

    // Thread variables
    private ConnectThread mConnectThread;
    /**
     * Set only when the handler processes MESSAGE_CONNECTED, and read from the timer threads.
     */
    private ConnectedThread mConnectedThread;

    private int mState = IDLE;

    // Current version
    private int mVersion = 0;

    // Bluetooth adapter
    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * Connection lifecycle callbacks; all of them run on the handler's thread except
     * OnDeviceConnecting, which connect() calls on its caller's thread.
     */
    public interface DeviceControlerListener {
        void OnDeviceConnecting();
        void OnDeviceConnected();
        void OnDeviceError(String message);
        void OnDeviceDisconnected();
    }

    /**
     * handleMessage checks these listeners for null, so setting one to null stops delivery of that
     * kind of reply.
     */
    public interface DeviceControlerStateListener {
        void OnStateUpdate(ConnectedThread.StateResponse response);
    }

    public interface DeviceControlerSettingsListener {
        void OnSettingsUpdate(ConnectedThread.SettingsResponse response);
    }

    public interface DeviceControlerWriteListener {
        void OnWriteResponse(ConnectedThread.WriteResponse response);
    }

    private DeviceControlerListener mListener;
    private DeviceControlerStateListener mStateListener;
    private DeviceControlerSettingsListener mSettingsListener;
    private DeviceControlerWriteListener mWriteListener;

    // Default CTOR
    public DeviceControler() {
        // Prepare handler
        mHandler = new ConnectionHandler(this);

        // Get default bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Nullify thread
        mConnectThread = null;
        // Create timer
        mLiveTimer = new Timer();
    }

    /**
     * Handler for main thread
     */
    public static class ConnectionHandler extends Handler {

        /**
         * Built with the Handler constructor that takes no Looper, so messages are handled on the
         * thread that constructed DeviceControler.
         */
        private DeviceControler mController;

        public ConnectionHandler(DeviceControler controller) {
            mController = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] data;
            switch (msg.what) {
                case MESSAGE_READ:
                    // arg1 gives the number of valid bytes in obj; the data is only logged.
                    data = Arrays.copyOfRange((byte[]) msg.obj, 0, msg.arg1);
                    Log.i(TAG, ">> Got message " + msg.arg1 + ": " + new String(data, Charset.defaultCharset()));
                    break;
                case MESSAGE_DISCONNECTED:
                    Log.i(TAG, ">> Disconnected BT device");
                    if(mController.mListener != null){
                        mController.mListener.OnDeviceDisconnected();
                    }
                    // IDLE stops both polling timers.
                    mController.setState(IDLE);
                    break;
                case MESSAGE_CONNECTED:
                    Log.i(TAG, ">> Connected to BT device");
                    // A connection closed before this message arrives is not taken up.
                    if(mController.mConnectThread == null){
                        break;
                    }
                    // Takes the ConnectedThread that sent this message; commands issued before
                    // this assignment are skipped.
                    mController.mConnectedThread = (ConnectedThread) msg.obj;
                    if(mController.mListener != null) {
                        mController.mListener.OnDeviceConnected();
                    }
                    // Starts the 50 ms TrigI poll, and the version is reset to 0 so that the next
                    // state reply sets it.
                    mController.setState(LIVE);
                    mController.setVersion(0);
                    break;
                case MESSAGE_STATE_RESPONSE:
                    Log.i(TAG, ">> Got state response from device: ");
                    if(mController.mStateListener != null){
                        mController.mStateListener.OnStateUpdate((ConnectedThread.StateResponse)msg.obj);
                        // The version is recorded from the first state reply only while a state
                        // listener is set, because this check sits inside the listener test.
                        if(mController.getVersion() == 0){
                            mController.setVersion(((ConnectedThread.StateResponse)msg.obj).getVersion());
                        }
                    }
                    break;
                case MESSAGE_SETTINGS_RESPONSE:
                    Log.i(TAG, ">> Got settings response from device: ");
                    if(mController.mSettingsListener != null){
                        mController.mSettingsListener.OnSettingsUpdate((ConnectedThread.SettingsResponse)msg.obj );
                    }
                    break;
                case MESSAGE_WRITE_RESPONSE:
                    Log.i(TAG, ">> Write response");
                    if(mController.mWriteListener != null){
                        mController.mWriteListener.OnWriteResponse((ConnectedThread.WriteResponse)msg.obj);
                    }
                    break;
                case MESSAGE_UNKNOWN_RESPONSE:
                    Log.e(TAG, ">> Got unknown response from device: " + msg.obj );
                    break;
                case MESSAGE_ERROR:
                    Log.i(TAG, ">> Error: " + msg.obj);
                    if(mController.mListener != null) {
                        mController.mListener.OnDeviceError((String)msg.obj);
                    }
                    // Any error, including "no answer" and write failures, stops polling by going
                    // IDLE, but the threads and their references are not closed here.
                    mController.setState(IDLE);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Task for settings command sending
     */
    private class UpdateSettingsTask extends TimerTask {
        @Override
        public void run() {
            // Skipped while no connection is established. The field is read once, since close()
            // may clear it from the main thread.
            ConnectedThread connectedThread = mConnectedThread;
            if (connectedThread != null) {
                connectedThread.sendSettingsCommand();
            }
        }
    }

    /**
     * Task for periodic sending of live param command
     */
    private class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Goes through sendTrig, so a tick is skipped while not connected, and each sent tick
            // adds to the unanswered-request count.
            sendTrig(ConnectedThread.TRIGI_COMMAND);
        }
    }



    // Commands
    public void sendTrig(String command){
        Log.i(TAG, "Seng " + command + " command");
        // Each command reads the field once, since close() may clear it from another thread.
        ConnectedThread connectedThread = mConnectedThread;
        if(connectedThread != null){
            connectedThread.sendLiveCommand(command);
        }
    }

    public byte writePage(int page, byte[] data){
        Log.i(TAG, "Write page " + page);
        ConnectedThread connectedThread = mConnectedThread;
        if(connectedThread != null){
            return connectedThread.sendTrigWCommand(page, data);
        }
        // With no connection nothing is sent and 0 is returned.
        return 0;
    }

    public void clearSector(int page){
        Log.i(TAG, "Clear sector " + page);
        ConnectedThread connectedThread = mConnectedThread;
        if(connectedThread != null){
            // Passes page as the sector number, and only its low 8 bits reach the device.
            connectedThread.sendTrigCCommand(page);
        }
    }

    public void setParam(byte param, byte val){
        ConnectedThread connectedThread = mConnectedThread;
        if(connectedThread != null){
            connectedThread.sendTrigPCommand(param, val);
        }
    }

    public int getState(){
        return mState;
    }

    public void setState(int value) {
        // The state is stored before the timers change; both start methods stop all timers first,
        // so at most one polling timer runs.
        mState = value;
        switch (mState){
            case IDLE:
                stopTimers();
                break;
            case LIVE:
                startLiveTimer();
                break;
            case SETTINGS:
                startSettingsTimer();
                break;
            default:
                stopTimers();
                break;
        }
    }

    private void stopTimers(){
        Log.i(TAG, "Stop all timers!");
        stopLiveTimer();
        stopSettingsTimer();
    }

    private void startLiveTimer(){
        stopTimers();
        if(mLiveTimer == null){
            mLiveTimer = new Timer();
        }
        Log.i(TAG, "Startting LIVE timer!");
        // Zero delay, so the first TrigI goes out at once and then every 50 ms.
        mLiveTimer.schedule(new UpdateTimerTask(), 0, LIVE_PERIOD);
    }

    private void stopLiveTimer(){
        if(mLiveTimer != null) {
            mLiveTimer.cancel();
            // After cancel() no further runs start, but a task that is already running finishes.
            mLiveTimer.purge();
            mLiveTimer = null;
        }
    }

    private void startSettingsTimer(){
        stopTimers();
        if(mSettingsTimer == null){
            mSettingsTimer = new Timer();
        }
        Log.i(TAG, "Startting SETTINGS timer!");
        // The first settings request goes out at once, then every 1000 ms.
        mSettingsTimer.schedule(new UpdateSettingsTask(), 0, SETTINGS_PERIOD);
    }

    private void stopSettingsTimer(){
        if(mSettingsTimer != null){
            mSettingsTimer.cancel();
            mSettingsTimer.purge();
            mSettingsTimer = null;
        }
    }

    // Listeners' setters
    public void setDeviceControlListener(DeviceControlerListener listener){
        mListener = listener;
    }

    public void setDeviceControlStateListener(DeviceControlerStateListener listener){
        mStateListener = listener;
    }

    public void setDeviceControlSettingsListener(DeviceControlerSettingsListener listener){
        mSettingsListener = listener;
    }

    public void setDeviceControlWriteListener(DeviceControlerWriteListener listener){
        mWriteListener = listener;
    }

    // Connect to devcie
    public void connect(BluetoothDevice device){
        Log.i(TAG, ">> Creating connect thread");

        if(mListener != null){
            mListener.OnDeviceConnecting();
        }

        // Close previous connection
        if(isActive()){
            // Cancels and clears both threads, so the ConnectThread reference is null by the next
            // check.
            close();
        }

        // This is always null here after the checks above, so each connect() builds a fresh
        // thread; a Thread object can be started only once.
        if(mConnectThread == null){
            mConnectThread = new ConnectThread(mHandler, device, mBluetoothAdapter);
        }

        Log.i(TAG, ">> Connect to device");
        mConnectThread.start();
    }

    public void close(){
        if(mConnectThread != null && mConnectThread.isAlive()){
            Log.i(TAG, ">> Close ConnectThread");
            // ConnectThread ends soon after handing off its socket, so this usually matters only
            // while connect() is still blocking.
            mConnectThread.cancel();
        }
        mConnectThread = null;
        if(mConnectedThread != null && mConnectedThread.isAlive()){
            Log.i(TAG, ">> Close ConnectedThread");
            // ConnectedThread.cancel() posts MESSAGE_DISCONNECTED, which sets IDLE and stops the
            // timers once it is handled.
            mConnectedThread.cancel();
        }
        mConnectedThread = null;
    }

    public boolean isActive(){
        // Errors posted by the threads do not clear these references, so this stays true after a
        // failure until close() runs.
        return mConnectedThread != null || mConnectThread != null;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }
}
