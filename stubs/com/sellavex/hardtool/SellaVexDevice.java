/*
 * Stand-in for the SellaVex device, which is hardware and is not rebuilt here. It is bonded on
 * Robolectric's Bluetooth adapter and plays the device's side of the byte protocol over the socket
 * that the app opens, answering from a small state of its own: live state, settings (parameters),
 * and a memory of 256-byte pages cleared by 65536-byte sectors.
 */
package com.sellavex.hardtool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SellaVexDevice {

    static final byte ACK = 0x59;
    static final int PAGE_SIZE = 256;
    static final int PAGES_PER_SECTOR = 65536 / PAGE_SIZE;

    private static SellaVexDevice sBonded;

    // Live state, one unsigned byte each; bank 0 is A, 1 is B
    public volatile int battery = 75;
    public volatile int signal = 40;
    public volatile int file;
    public volatile int bank;
    public volatile int version = 20;
    public volatile int gain;
    public volatile int resp;
    public volatile String serial = "SV0000042";
    public volatile String text = "Stand-in";

    public final byte[] params = new byte[32];
    /** Page number to its 256 bytes, as last written */
    public final Map<Integer, byte[]> pages = new ConcurrentHashMap<Integer, byte[]>();
    /** Every command received, in order: its letter, with the sector or page for C and W */
    public final List<String> log = new CopyOnWriteArrayList<String>();

    /** A silent device reads commands but neither acts on them nor answers */
    public volatile boolean silent;
    /** The next connect fails */
    public volatile boolean failConnect;
    /** The app's next socket can't be created */
    public volatile boolean failSocket;

    private ShadowBluetoothSocket mSocket;
    private volatile boolean mRunning;

    /**
     * Turns Bluetooth on and bonds a new device under DeviceControler.DEVICE_NAME.
     */
    public static SellaVexDevice bond() {
        sBonded = new SellaVexDevice();
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(DeviceControler.DEVICE_NAME);
        adapter.setBondedDevices(Collections.singleton(device));
        return sBonded;
    }

    /**
     * The socket the app gets for the bonded device; the device serves it on its own thread.
     */
    static BluetoothSocket open() throws IOException {
        if (sBonded.failSocket) {
            throw new IOException("Service discovery failed");
        }
        return sBonded.serve();
    }

    private synchronized BluetoothSocket serve() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        mSocket = Shadow.extract(socket);
        if (failConnect) {
            mSocket.setConnectException(new IOException("Device not answering"));
            try {
                socket.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return socket;
        }
        final InputStream in = mSocket.getOutputStreamSink();
        final OutputStream out = mSocket.getInputStreamFeeder();
        mRunning = true;
        Thread thread = new Thread("SellaVexDevice") {
            @Override
            public void run() {
                try {
                    while (mRunning) {
                        handle(in, out);
                    }
                } catch (IOException | InterruptedException e) {
                    mRunning = false;
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /**
     * Drops the link: the app's next write fails.
     */
    public synchronized void drop() throws IOException {
        mRunning = false;
        if (mSocket != null) {
            mSocket.getOutputStreamSink().close();
            mSocket.getInputStreamFeeder().close();
        }
    }

    /**
     * Waits for data rather than blocking in read, which fails once the app's writing thread ends.
     */
    private int next(InputStream in) throws IOException, InterruptedException {
        while (in.available() == 0) {
            if (!mRunning) {
                throw new InterruptedException("stopped");
            }
            Thread.sleep(2);
        }
        return in.read();
    }

    private void handle(InputStream in, OutputStream out) throws IOException, InterruptedException {
        // Each frame starts with "Trig"; anything before it is skipped.
        int matched = 0;
        while (matched < 4) {
            int b = next(in);
            matched = b == "Trig".charAt(matched) ? matched + 1 : (b == 'T' ? 1 : 0);
        }
        char command = (char) next(in);
        if (silent || "IBFGRVPCW".indexOf(command) < 0) {
            log.add(String.valueOf(command));
            return;
        }
        byte[] reply;
        switch (command) {
            case 'V':
                log.add("V");
                reply = new byte[34];
                synchronized (params) {
                    System.arraycopy(params, 0, reply, 0, 32);
                }
                break;
            case 'P':
                reply = setParam(new byte[] {(byte) next(in), (byte) next(in), (byte) next(in), (byte) next(in), (byte) next(in), (byte) next(in)});
                break;
            case 'C':
                reply = clear(new byte[] {(byte) next(in), (byte) next(in), (byte) next(in)});
                break;
            case 'W':
                byte[] frame = new byte[3 + PAGE_SIZE + 1];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) next(in);
                }
                reply = write(frame);
                break;
            default:
                reply = state(command);
                break;
        }
        if (reply.length == 34) {
            reply[32] = ConnectedThread.getChecksum(reply, 32);
        }
        reply[reply.length - 1] = ConnectedThread.TERMINATOR;
        out.write(reply);
        out.flush();
    }

    /** I asks for the state; B, F, G and R first step the bank, file, gain or resp */
    private byte[] state(char command) {
        log.add(String.valueOf(command));
        if (command == 'B') {
            bank = (bank + 1) % 2;
        } else if (command == 'F') {
            file = (file + 1) & 0xff;
        } else if (command == 'G') {
            gain = (gain + 1) & 0xff;
        } else if (command == 'R') {
            resp = (resp + 1) & 0xff;
        }
        byte[] reply = new byte[34];
        int[] fields = {battery, signal, file, bank, version, gain, resp};
        for (int i = 0; i < fields.length; i++) {
            reply[i] = (byte) fields[i];
        }
        byte[] sn = serial.getBytes();
        System.arraycopy(sn, 0, reply, 7, Math.min(sn.length, 9));
        byte[] tx = text.getBytes();
        System.arraycopy(tx, 0, reply, 16, Math.min(tx.length, 16));
        return reply;
    }

    /** num val 'P' num val '~': the value is taken when both copies agree */
    private byte[] setParam(byte[] frame) {
        boolean valid = frame[2] == 'P' && frame[0] == frame[3] && frame[1] == frame[4]
                && frame[5] == ConnectedThread.TERMINATOR && (frame[0] & 0xff) < 32;
        log.add("P" + (frame[0] & 0xff) + "=" + frame[1]);
        if (valid) {
            synchronized (params) {
                params[frame[0]] = frame[1];
            }
        }
        return new byte[] {valid ? ACK : 0, 0};
    }

    /** '_' sector '~': every page of the sector is erased */
    private byte[] clear(byte[] frame) {
        boolean valid = frame[0] == '_' && frame[2] == ConnectedThread.TERMINATOR;
        log.add("C" + (frame[1] & 0xff));
        if (valid) {
            int first = (frame[1] & 0xff) * PAGES_PER_SECTOR;
            for (int page = first; page < first + PAGES_PER_SECTOR; page++) {
                pages.remove(page);
            }
        }
        return new byte[] {valid ? ACK : 0, 0};
    }

    /** page-lo page-hi '~' data checksum: answered with the checksum of what arrived */
    private byte[] write(byte[] frame) {
        byte[] sum = new byte[2 + PAGE_SIZE];
        sum[0] = frame[0];
        sum[1] = frame[1];
        System.arraycopy(frame, 3, sum, 2, PAGE_SIZE);
        byte checksum = ConnectedThread.getChecksum(sum, sum.length);
        int page = (frame[0] & 0xff) | (frame[1] & 0xff) << 8;
        log.add("W" + page);
        if (frame[2] == ConnectedThread.TERMINATOR && checksum == frame[frame.length - 1]) {
            byte[] data = new byte[PAGE_SIZE];
            System.arraycopy(frame, 3, data, 0, PAGE_SIZE);
            pages.put(page, data);
        }
        return new byte[] {checksum, 0};
    }
}
