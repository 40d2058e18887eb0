/*
 * Tests for the launcher. They cover the connect button from a fresh launch, the folder work at
 * startup, and the Bluetooth-off and unpaired messages. They also cover connect failures shown as
 * status text without a crash, a close that comes before the connected callback, and a lost link
 * on the live screen.
 */
package com.sellavex.hardtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.bukin.spploader.R;

public class MainActivityTest extends DeviceScreens {

    @Test
    public void connectOpensTheLiveScreenFilledFromTheDevice() throws Exception {
        LiveActivity live = connect();

        // Shows the serial and version the device reports, and the controller stays active.
        assertEquals("Found: SV0000042 V.20", text(live, R.id.foundTextView));
        assertTrue(controler.isActive());
    }

    @Test
    public void launchPreparesTheFoldersAndRefreshesFirmware() throws Exception {
        File firmware = new File(FileManager.getFullFolder(FileManager.FIRMWARE_FOLDER, RuntimeEnvironment.getApplication()), "old.dat");
        assertTrue(firmware.createNewFile());

        launch();

        // Launching removes a file already in the firmware folder and creates the files folder.
        assertFalse(firmware.exists());
        assertTrue(new File(FileManager.getFullFolder(FileManager.FILES_FOLDER, RuntimeEnvironment.getApplication())).isDirectory());
    }

    @Test
    public void noBondedDeviceOrBluetoothOffIsToldAndNothingConnects() throws Exception {
        MainActivity main = launch();
        // Unpaired is checked first; turning Bluetooth off afterwards shows that the Bluetooth
        // check comes before the bonded lookup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        main.findViewById(R.id.connectButton).performClick();

        assertEquals("Device SellaVex is not paired. Please pair it with PIN 1234!", text(main, R.id.statusTextView));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.findViewById(R.id.connectButton).performClick();

        assertEquals("Bluetooth is off or missing. Please turn it on!", text(main, R.id.statusTextView));
        assertFalse(controler.isActive());
    }

    @Test
    public void failedConnectIsShownOnTheLauncherScreen() throws Exception {
        device.failConnect = true;
        MainActivity main = launch();
        main.findViewById(R.id.connectButton).performClick();

        waitFor("the error", () -> text(main, R.id.statusTextView).startsWith("connectException: "));
        // The error stays on the launcher, and no live screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Waits until the connect threads that Connect started have ended */
    static void joinConnectThreads() throws InterruptedException {
        // getAllStackTraces lists only live threads, so joining each ConnectThread among them
        // waits out every connect attempt still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectThread) {
                thread.join();
            }
        }
    }

    @Test
    public void socketThatCannotBeCreatedIsShownAndNothingCrashes() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected here instead of ending the run, and
        // the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            device.failSocket = true;
            MainActivity main = launch();
            main.findViewById(R.id.connectButton).performClick();
            joinConnectThreads();

            waitFor("the error", () -> text(main, R.id.statusTextView).startsWith("ConnectThread CTOR: "));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list shows the socket failure was reported as status text and nothing was
        // thrown out of a thread.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void closeBeforeTheConnectionIsTakenUpStaysOnTheLauncher() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.connectButton).performClick();
        // The connect thread has ended, but the main looper has not been idled since, so close
        // runs before anything left on the looper is handled.
        joinConnectThreads();
        controler.close();
        shadowOf(Looper.getMainLooper()).idle();

        // No live screen may open from a connection that has been closed.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lostLinkOnTheLiveScreenLeadsBackToTheLauncher() throws Exception {
        LiveActivity live = connect();
        device.drop();

        // Dropping the device on the live screen must show this message and lead back to the
        // launcher.
        assertBackToLauncher(live, "Connection lost! Please reconnect!");
    }
}
