/*
 * Runs the data side of an open Bluetooth link. The send methods write request bytes and set a
 * reader state naming the reply they expect. run() polls the input stream about every 10 ms,
 * appends the bytes to baStream and, once enough have arrived, checks them and posts a parsed
 * response object to the handler. The send methods are called from outside the reader thread, for
 * example from DeviceControler's timer tasks, so the state, the counter and the buffer are shared.
 * The loop ends when cancel() clears the connected flag, when a read fails, or after 100
 * unanswered requests.
 */
package com.sellavex.hardtool;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectedThread extends Thread {

    static final String TAG = "ConnectedThread";

    /**
     * View over a 34-byte state reply: bytes 0..6 are single unsigned values, 7..15 a serial
     * number, 16..31 text, and byte 32 the checksum that run() checks; no getter reads byte 33.
     */
    public class StateResponse {
        static final int LEN = 34;
        private byte[] data = new byte[LEN];

        public StateResponse() {
            data = new byte[LEN];
        }

        /**
         * Copies only the first LEN bytes, so extra bytes are ignored; a buffer shorter than 34
         * bytes makes arraycopy throw IndexOutOfBoundsException.
         */
        public StateResponse(byte[] buffer) {
            System.arraycopy(buffer, 0, data, 0, LEN);
        }

        /**
         * Masking with 0xff turns the signed byte into 0..255, for example stored byte -56 (0xC8)
         * gives 200.
         */
        public int getBatteryLevel() {
            // Firs elem (0)
            return data[0] & 0xff;
        }

        public int getSignalLevel() {
            // Elem (1)
            return data[1] & 0xff;
        }

        public int getFileNumber() {
            // Elem (2)
            return data[2] & 0xff;
        }

        public String getBank() {
            // Elem (3)
            // Any value other than 0 or 1 is reported as "E".
            switch (data[3] & 0xff){
                case 0:
                    return "A";
                case 1:
                    return "B";
            }
            return "E";
        }

        public int getVersion() {
            // Elem (4)
            return data[4] & 0xff;
        }

        public int getGain() {
            // Elem (5)
            return data[5] & 0xff;
        }

        public int getResp() {
            // Elem (6)
            return data[6] & 0xff;
        }

        public String getSerialNumber() {
            byte[] snString = new byte[9];
            // Elems (7..15)
            System.arraycopy(data, 7, snString, 0, 9);
            // Decoded with the platform default charset, and padding bytes such as zeros stay in
            // the string as characters.
            return new String(snString);
        }

        public String getText() {
            byte[] textString = new byte[16];
            // Elems (16..31)
            System.arraycopy(data, 16, textString, 0, 16);
            return new String(textString);
        }
    }

    /**
     * Same 34-byte frame as the state reply, read as 32 one-byte parameters (bytes 0..31), with
     * the checksum in byte 32.
     */
    public class SettingsResponse {
        static final int LEN = 34;
        private byte[] data = new byte[LEN];

        public SettingsResponse() {
        }

        public SettingsResponse(byte[] buffer) {
            System.arraycopy(buffer, 0, data, 0, LEN);
        }

        public int getParam(int num) {
            // Out-of-range indexes return -1, which cannot be mistaken for a real value because
            // real values are 0..255; getParam(32) also gives -1, even though that byte holds the
            // checksum.
            if(num < 0 || num > 31) {
                return -1;
            }
            return data[num] & 0xff;
        }
    }

    /**
     * Two-byte acknowledgement: run() accepts it only when byte 1 equals TERMINATOR, and byte 0 is
     * the code.
     */
    public class WriteResponse {
        static final int LEN = 2;
        private byte[] data = new byte[LEN];

        public WriteResponse() {
            data = new byte[LEN];
        }

        public WriteResponse(byte[] buffer) {
            System.arraycopy(buffer, 0, data, 0, LEN);
        }

        /**
         * Returned as a signed byte, unlike the other getters, so codes above 127 come back
         * negative.
         */
        public byte getCode() {
            return data[0];
        }
    }

    static final String CLEAR_COMMAND = "TrigC_";
    static final String PARAM_COMMAND = "TrigP";
    static final String WRITE_COMMAND = "TrigW";
    static final String TRIGB_COMMAND = "TrigB";
    static final String TRIGI_COMMAND = "TrigI";
    static final String TRIGF_COMMAND = "TrigF";
    static final String TRIGG_COMMAND = "TrigG";
    static final String TRIGR_COMMAND = "TrigR";
    static final String TRIGV_COMMAND = "TrigV";

    static final int CLEAR_TIMOUT = 1000;
    static final int WRITE_TIMOUT = 300;
    /**
     * 0x7E is the character '~', the same end marker that parseResponse() looks for.
     */
    static final byte TERMINATOR = 0x7E;

    /**
     * Reader states: run() acts only on WAIT_STATE, WAIT_SETTINGS and WAIT_WRITE, and under any
     * other value received bytes stay in baStream untouched.
     */
    static final int IDLE = 0;
    static final int WAIT_STATE = 1;
    static final int WAIT_WRITE = 2;
    static final int WAIT_CLEAR = 3;
    static final int WAIT_SETPARAM = 4;
    static final int WAIT_SETTINGS = 5;
    static final int ERROR = 99;

    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private final DeviceControler.ConnectionHandler mHandler;
    /**
     * Requests sent since the last matched reply; run() stops after 100 with no answer. These
     * fields are shared by the sending threads and the reader thread.
     */
    private volatile int mCommandsSendCounter = 0;
    /**
     * Set true at the end of the constructor and false by cancel(); run() loops only while it
     * holds.
     */
    private volatile boolean mConnected = false;

    /**
     * Holds received bytes from the reader thread until a reply is matched or a send method resets
     * it.
     */
    private final ByteArrayOutputStream baStream = new ByteArrayOutputStream();

    /**
     * Volatile so that a state set by a sending thread is seen by run() on its next pass.
     */
    private volatile int mReaderState = IDLE;


    public ConnectedThread(DeviceControler.ConnectionHandler handler, BluetoothSocket socket) {
        mmSocket = socket;
        mHandler = handler;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            // The streams are taken once here, and all later reads and writes go through these two
            // fields.
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, e.getMessage()).sendToTarget();
        }

        mmOutStream = tmpOut;
        mmInStream = tmpIn;

        Log.i(TAG, ">> Connect success!");
        // Posted from the constructor, before start(), with this thread, which ConnectThread may not
        // have stored yet; stream errors above are reported but do not stop it.
        mHandler.obtainMessage(DeviceControler.MESSAGE_CONNECTED, this).sendToTarget();

        // Apply flag
        mConnected = true;
    }

    /**
     * Calculate modulo 256 sum of package bytes plus 6
     * @param pack
     * @param length
     * @return
     */
    public static byte getChecksum(byte[] pack, int length){
        int sum = 0;
        // If pack is shorter than length, no bytes are added and the result is just 6.
        if(pack.length >= length){
            for(int i = 0; i < length; i++){
                // Bytes are added as signed values, but after masking the result equals the
                // unsigned sum: 0x01 and 0xFF (-1) give 0, plus 6 is 6, the same as (1 + 255 + 6)
                // mod 256.
                sum += pack[i];
            }
        }
        sum += 6;
        // The mask also maps a negative running sum to 0..255, for example -10 & 255 = 246.
        sum = sum & 255;
        // Cast back to a signed byte so it compares directly with the received checksum byte; 246
        // becomes -10.
        return (byte)sum;
    }


    @Override
    public void run() {
        int bufLen = 0;
        // Scratch buffer for one read, so each pass moves at most 256 bytes into baStream.
        byte[] buffer = new byte[256];
        while (mConnected && mCommandsSendCounter < 100) {
            try {
                // Reading only what available() reports keeps read() from blocking, so the loop
                // still sees mConnected and state changes.
                if (mmInStream.available() > 0){
                    Log.i(TAG, "!!! You can receive " + mmInStream.available() + " bytes");
                    bufLen = mmInStream.read(buffer);
                    baStream.write(buffer, 0, bufLen);
                }
                switch (mReaderState){
                    case IDLE:
                        break;
                    case WAIT_SETTINGS:
                        // Waits for a full 34-byte frame; if more bytes have arrived, only the
                        // first 34 are examined.
                        if(baStream.size() >= SettingsResponse.LEN){
                            byte[] data = baStream.toByteArray();
                            // Checked again on the copy because a sender may reset baStream
                            // between size() and toByteArray(); continue retries at once, without
                            // the sleep.
                            if(data.length < SettingsResponse.LEN){
                                Log.e(TAG, "!!! Unexpected small buffer lenght");
                                continue;
                            }
                            // Checksum of bytes 0..31 against byte 32. On a mismatch the state
                            // stays WAIT_SETTINGS and the same leading bytes are checked on every
                            // pass until a send method resets the buffer.
                            if(getChecksum(data, SettingsResponse.LEN - 2) == data[SettingsResponse.LEN - 2]){
                                // A matched reply shows the device is answering, so the
                                // unanswered-request count starts over.
                                mCommandsSendCounter = 0;
                                mHandler.obtainMessage(DeviceControler.MESSAGE_SETTINGS_RESPONSE, -1, -1, new SettingsResponse(data)).sendToTarget();
                                // Back to IDLE so that later bytes are not taken as another reply
                                // before a new request is sent.
                                mReaderState = IDLE;
                            }
                        }
                        break;
                    case WAIT_STATE:
                        if(baStream.size() >= StateResponse.LEN){
                            Log.i(TAG, "!!! You can receive StateResponse " + baStream.size() + " bytes");
                            byte[] data = baStream.toByteArray();
                            if(data.length < StateResponse.LEN){
                                Log.e(TAG, "!!! Unexpected small buffer lenght");
                                continue;
                            }
                            // Same check as the settings reply: (sum of bytes 0..31 + 6) mod 256
                            // must equal byte 32.
                            if(getChecksum(data, StateResponse.LEN - 2) == data[StateResponse.LEN - 2]){
                                mCommandsSendCounter = 0;
                                mHandler.obtainMessage(DeviceControler.MESSAGE_STATE_RESPONSE, -1, -1, new StateResponse(data)).sendToTarget();
                                mReaderState = IDLE;
                            }
                        }
                        break;
                    case WAIT_WRITE:
                        if(baStream.size() >= WriteResponse.LEN){
                            byte[] data = baStream.toByteArray();
                            if(data.length < WriteResponse.LEN){
                                Log.e(TAG, "!!! Unexpected small buffer lenght");
                                continue;
                            }
                            // A write acknowledgement has no checksum and is recognised only by
                            // TERMINATOR in byte 1; TrigC and TrigP sends also wait in this state.
                            if(data[1] == TERMINATOR){
                                mCommandsSendCounter = 0;
                                mHandler.obtainMessage(DeviceControler.MESSAGE_WRITE_RESPONSE, -1, -1, new WriteResponse(data)).sendToTarget();
                                mReaderState = IDLE;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Paces polling at roughly 100 passes per second.
                sleep(10);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "run(): " + e.getMessage()).sendToTarget();
                break;
            } catch (InterruptedException e) {
                mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "run(): " + e.getMessage()).sendToTarget();
                e.printStackTrace();
            }
        }
        // A device that stopped answering is reported like any other lost link.
        if (mCommandsSendCounter >= 100) {
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "run(): no answer").sendToTarget();
        }
    }

    /**
     * Drop buffered input data
     */
    private void flushInputDataStream(){
        baStream.reset();
    }

    /**
     * Parse string response
     * @param response
     */
    public void parseResponse(String response) {
        // '~' is TERMINATOR as a character, so a reply counts as complete only when it ends with
        // the frame marker.
        if (!response.endsWith("~")) {
            mHandler.obtainMessage(DeviceControler.MESSAGE_UNKNOWN_RESPONSE, -1, -1, response).sendToTarget();
        } else {
            // Correct
            Log.i(TAG, "!! Correct response: " + response + " (" + response.length() + ")");
            mHandler.obtainMessage(DeviceControler.MESSAGE_STATE_RESPONSE, -1, -1, response).sendToTarget();
        }
    }

    /**
     * Send trig request
     * @param command
     */
    public  void sendLiveCommand(String command) {
        // Each request adds one and each matched reply resets the count to zero; with the 50 ms
        // live timer, 100 unanswered requests take about 5 seconds.
        mCommandsSendCounter++;
        byte[] buffer = command.getBytes();
        // Leftover bytes from an earlier reply are dropped so the next 34 bytes are read as this
        // reply. This happens before writing, so a fast reply is not discarded.
        flushInputDataStream();
        // The state is set before the write, so run() is already waiting when the reply arrives.
        mReaderState = WAIT_STATE;
        write(buffer);
    }

    /**
     * Write bytes to stream
     * @param bytes
     */
    public void write(byte[] bytes) {
        // Failures are posted as MESSAGE_ERROR instead of being thrown, so callers always return
        // normally.
        try {
            mmOutStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "write(): " + e.getMessage()).sendToTarget();
        }
    }

    /**
     * Write one byte to stream
     * @param value
     */
    public void write(byte value) {
        try {
            mmOutStream.write(value);
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "write(): " + e.getMessage()).sendToTarget();
        }
    }

    public void cancel() {
        try {
            // Remove flag
            mConnected = false;
            // Close socket
            mmSocket.close();
            mHandler.obtainMessage(DeviceControler.MESSAGE_DISCONNECTED).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.obtainMessage(DeviceControler.MESSAGE_ERROR, "cancel(): " + e.getMessage()).sendToTarget();
        }
    }

    /**
     * Send settings request
     */
    public void sendSettingsCommand(){
        mCommandsSendCounter++;
        // Sends the bare TrigV prefix, with no terminator or checksum, and waits for the 34-byte
        // settings frame.
        byte[] buffer = TRIGV_COMMAND.getBytes();
        flushInputDataStream();
        mReaderState = WAIT_SETTINGS;
        write(buffer);
    }

    /**
     * Send write command
     */
    public byte sendTrigWCommand(int page, byte[] data){
        // Frame: "TrigW", page low byte, page high byte, TERMINATOR, data, checksum, so n data
        // bytes give n + 9 bytes; 4 data bytes make a 13-byte frame.
        byte[] pageNumber = new byte[2];
        byte[] cmd = new byte[pageNumber.length + data.length];
        byte[] command = new byte[WRITE_COMMAND.length() + pageNumber.length + 1 + data.length + 1];

        // Little-endian page number: page 258 (0x0102) is sent as 0x02 then 0x01, and pages above
        // 65535 lose their upper bits.
        pageNumber[0] = (byte)(page & 0xff);
        pageNumber[1] = (byte)((page >> 8) & 0xff);

        System.arraycopy(pageNumber, 0, cmd, 0, pageNumber.length);
        System.arraycopy(data, 0, cmd, pageNumber.length, data.length);

        // The checksum covers only the page bytes and the data, not the prefix or the terminator,
        // and the method returns it.
        byte cs = getChecksum(cmd, cmd.length);

        flushInputDataStream();
        mReaderState = WAIT_WRITE;

        System.arraycopy(WRITE_COMMAND.getBytes(), 0, command, 0, WRITE_COMMAND.length());
        System.arraycopy(pageNumber, 0, command, WRITE_COMMAND.length(), pageNumber.length);
        command[WRITE_COMMAND.length() + pageNumber.length] = TERMINATOR;
        System.arraycopy(data, 0, command, WRITE_COMMAND.length() + pageNumber.length + 1, data.length);
        command[WRITE_COMMAND.length() + pageNumber.length + 1 + data.length] = cs;

        write(command);

        return cs;
    }

    /**
     * Send clear command
     */
    public void sendTrigCCommand(int num){
        // Unlike the live and settings requests, this does not add to the unanswered-request
        // count.
        flushInputDataStream();

        byte[] buffer = CLEAR_COMMAND.getBytes();
        write(buffer);
        // Only the low 8 bits of num are sent, for example 300 goes out as 44.
        write((byte)(num & 0xff));
        write(TERMINATOR);

        // Setting WAIT_WRITE after the writes still catches a fast acknowledgement, because in
        // IDLE run() leaves received bytes in baStream.
        mReaderState = WAIT_WRITE;
    }

    public void sendTrigPCommand(byte num, byte val){
        // TrigP + numByte + valByte + 'P'(byte) + numByte + valByte + TERMINATOR
        byte[] buffer = new byte[PARAM_COMMAND.length() + 1 + 1 + 1 + 1 + 1 + 1];

        flushInputDataStream();

        System.arraycopy(PARAM_COMMAND.getBytes(), 0, buffer, 0, PARAM_COMMAND.length());
        // (byte)(num & 0xFF) gives the same byte as num, so the same num/val pair is sent twice,
        // 11 bytes in all.
        buffer[PARAM_COMMAND.length()] = (byte)(num & 0xFF);
        buffer[PARAM_COMMAND.length() + 1] = (byte)(val & 0xFF);
        buffer[PARAM_COMMAND.length() + 2] = "P".getBytes()[0];
        buffer[PARAM_COMMAND.length() + 3] = num;
        buffer[PARAM_COMMAND.length() + 4] = val;
        buffer[PARAM_COMMAND.length() + 5] = TERMINATOR;

        write(buffer);

        mReaderState = WAIT_WRITE;
    }


}
