/*
 * Tests for the live screen. Each one sets device values, then connects through the launcher. It
 * checks how a state reply is shown, what the buttons and menu send or open, the firmware offer
 * that comes only once, and whether the keep-screen-on flag follows the preference.
 */
package com.sellavex.hardtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import su.bukin.spploader.R;

public class LiveActivityTest extends DeviceScreens {

    @Test
    public void stateReplyFillsTheScreen() throws Exception {
        // Battery and signal go straight to the bars, while bank 1, file 2, gain 4 and resp 0 are
        // shown as B, 3, 5 and 1.
        device.battery = 90;
        device.signal = 30;
        device.bank = 1;
        device.file = 2;
        device.gain = 4;
        device.resp = 0;
        device.text = "Hello";
        LiveActivity live = connect();

        assertEquals(90, ((ProgressBar) live.findViewById(R.id.batteryProgressBar)).getProgress());
        assertEquals(30, ((ProgressBar) live.findViewById(R.id.signalProgressBar)).getProgress());
        assertTrue(text(live, R.id.textTextView).startsWith("Hello"));
        assertEquals("Bank: B", text(live, R.id.bankTextView));
        assertEquals("File: 3", text(live, R.id.fileTextView));
        assertEquals("Gain: 5", text(live, R.id.gainTextView));
        assertEquals("Resp: 1", text(live, R.id.respTextView));
        // The default version 20 hides the laser icon; laserDeviceShowsTheLaserIcon sets 21 to
        // show it.
        assertEquals(View.GONE, live.findViewById(R.id.imageLaserPick).getVisibility());
        waitFor("more polls", () -> device.log.size() > 3);
        // Polling carries on after connect, and once more than three commands are logged the
        // fourth must be I.
        assertEquals("I", device.log.get(3));
    }

    @Test
    public void laserDeviceShowsTheLaserIcon() throws Exception {
        device.version = 21;
        LiveActivity live = connect();

        assertEquals(View.VISIBLE, live.findViewById(R.id.imageLaserPick).getVisibility());
    }

    @Test
    public void buttonsSendTheirTriggersAndTheNextStateShowsIt() throws Exception {
        LiveActivity live = connect();

        // Each click sends one trigger letter, and the screen changes only when a later state
        // reply carries the new value, so each step waits for the text instead of asserting at
        // once.
        live.findViewById(R.id.bankUpButton).performClick();
        // Starting from bank A and 1 for the others, one up press gives B and 2.
        waitFor("bank B", () -> text(live, R.id.bankTextView).equals("Bank: B"));
        live.findViewById(R.id.fileUpButton).performClick();
        waitFor("file 2", () -> text(live, R.id.fileTextView).equals("File: 2"));
        live.findViewById(R.id.gainUpButton).performClick();
        waitFor("gain 2", () -> text(live, R.id.gainTextView).equals("Gain: 2"));
        live.findViewById(R.id.respUpButton).performClick();
        waitFor("resp 2", () -> text(live, R.id.respTextView).equals("Resp: 2"));
        assertTrue(device.log.containsAll(Arrays.asList("B", "F", "G", "R")));
    }

    @Test
    public void firmwareOfferIsMadeOnceAndYesStartsTheUpdate() throws Exception {
        device.version = 1;
        LiveActivity live = connect();
        // More than ten logged commands mean many state replies have passed, yet only one offer
        // dialog may have been shown.
        waitFor("more states", () -> device.log.size() > 10);

        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Firmware", shadowOf(offer).getTitle());
        press(offer, DialogInterface.BUTTON_POSITIVE);

        Intent intent = started(live, SettingsActivity.class);
        // Yes opens settings with the update flag and the current bank A, and building that screen
        // with fw.dat present brings up its confirm question.
        assertTrue(intent.getBooleanExtra("updateFirmware", false));
        assertEquals("A", intent.getStringExtra(LiveActivity.KEY_CURRENT_BANK));
        File firmware = new File(FileManager.getFullFolder(FileManager.FIRMWARE_FOLDER, live), "fw.dat");
        assertTrue(firmware.createNewFile());
        Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        assertEquals("Update firmware with file fw.dat?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void menuOpensSettingsAndExchangeAndExitCloses() throws Exception {
        LiveActivity live = connect();

        shadowOf(live).clickMenuItem(R.id.action_settings);
        assertEquals("A", started(live, SettingsActivity.class).getStringExtra(LiveActivity.KEY_CURRENT_BANK));
        shadowOf(live).clickMenuItem(R.id.action_live_exchange);
        started(live, ExchangeActivity.class);
        shadowOf(live).clickMenuItem(R.id.action_live_exit);

        // Exit closes the connection as well as the screen.
        assertFalse(controler.isActive());
        assertTrue(live.isFinishing());
    }

    @Test
    public void backClosesTheConnection() throws Exception {
        LiveActivity live = connect();
        live.onBackPressed();

        assertFalse(controler.isActive());
        assertTrue(live.isFinishing());
    }

    @Test
    public void keepScreenOnFollowsThePreference() throws Exception {
        LiveActivity live = connect();
        int flags = live.getWindow().getAttributes().flags;
        // The flag is on by default.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        shadowOf(live).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = open(live, SettingsActivity.class);
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_PREF_DISABLE_SLEEP)).setChecked(false);
        // A new live screen is built after the change, and it must come up without the flag.
        LiveActivity second = Robolectric.buildActivity(LiveActivity.class).setup().get();

        assertFalse((second.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
