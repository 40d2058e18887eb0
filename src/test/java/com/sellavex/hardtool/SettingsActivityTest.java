/*
 * Tests for the settings screen. The screen is reached from the live screen's menu and polls the
 * device parameters into list preferences keyed pref_param_ plus the index. It writes a picked
 * value under an upload dialog and handles save, factory defaults and firmware updates. Firmware
 * images go into fw.dat and are checked against the device's write log and stored pages. A missing
 * file, bank B, an oversized image, a silent device and a dropped link each end in their own
 * message.
 */
package com.sellavex.hardtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.ListPreference;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import su.bukin.spploader.R;

public class SettingsActivityTest extends DeviceScreens {

    /** The settings screen as the live screen's menu opens it */
    SettingsActivity openSettings() throws Exception {
        LiveActivity live = connect();
        shadowOf(live).clickMenuItem(R.id.action_settings);
        return open(live, SettingsActivity.class);
    }

    static ListPreference list(SettingsActivity settings, int param) {
        // The parameter index goes straight into the key, so parameter 3 is pref_param_3.
        return (ListPreference) settings.findPreference("pref_param_" + param);
    }

    @Test
    public void pollsTheSettingsAndMirrorsTheValuesTheListsOffer() throws Exception {
        device.version = 21;
        device.params[0] = 2;
        device.params[8] = 5;
        device.params[1] = (byte) 200;
        SettingsActivity settings = openSettings();

        waitFor("parameter 8", () -> "5".equals(list(settings, 8).getValue()));
        assertEquals("2", list(settings, 0).getValue());
        // Parameter 1 was set to 200 and its list shows no value, so a value the list does not
        // offer is left unset.
        assertNull(list(settings, 1).getValue());
        // Version 21 makes parameter 0 offer the v21 value set.
        assertArrayEquals(settings.getResources().getStringArray(R.array.parameter_0_values_v21), list(settings, 0).getEntryValues());
        assertTrue(device.log.contains("V"));
    }

    @Test
    public void pickedValueIsWrittenToTheDevice() throws Exception {
        SettingsActivity settings = openSettings();
        // Calls the change listener directly, as picking 7 in the list would.
        list(settings, 3).getOnPreferenceChangeListener().onPreferenceChange(list(settings, 3), "7");

        assertEquals("Uploading parameter...", String.valueOf(shadowOf(latestDialog()).getTitle()));
        waitFor("parameter 3", () -> device.params[3] == 7);
        // The upload dialog closes once the device holds 7.
        waitFor("the dialog to close", () -> !latestDialog().isShowing());
    }

    @Test
    public void silentDeviceEndsInConnectionLost() throws Exception {
        SettingsActivity settings = openSettings();
        device.silent = true;
        list(settings, 3).getOnPreferenceChangeListener().onPreferenceChange(list(settings, 3), "7");

        assertBackToLauncher(settings, "Connection lost! Please reconnect!");
        // The value never reaches the device.
        assertEquals(0, device.params[3]);
    }

    @Test
    public void saveAndDefaultsWriteOneToTheirParameters() throws Exception {
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.saveButton).performClick();
        press(dialog("Save settings in device?"), DialogInterface.BUTTON_POSITIVE);
        // Save sets parameter 17 to 1 and defaults set parameter 18, each after its own Yes; the
        // save dialog must close before the second button is pressed.
        waitFor("save", () -> device.params[17] == 1);
        waitFor("the save dialog to close", () -> !latestDialog().isShowing());
        settings.findViewById(R.id.defaultButton).performClick();
        press(dialog("Reset factory settings?"), DialogInterface.BUTTON_POSITIVE);
        waitFor("defaults", () -> device.params[18] == 1);
    }

    /** Puts the image in the firmware folder and confirms the update */
    static void updateFirmware(SettingsActivity settings, byte[] image) throws Exception {
        // Writes the image as fw.dat, the name the confirm question repeats.
        File firmware = new File(FileManager.getFullFolder(FileManager.FIRMWARE_FOLDER, settings), "fw.dat");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(image);
        }
        settings.findViewById(R.id.firmwareButton).performClick();
        press(dialog("Update firmware with file fw.dat?"), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void firmwareIsWrittenHeaderPageLast() throws Exception {
        SettingsActivity settings = openSettings();
        byte[] image = new byte[600];
        new Random(1).nextBytes(image);
        updateFirmware(settings, image);
        dialog("File success uploaded!");

        int clear = device.log.indexOf("C254");
        // 600 bytes make three pages at 0xFE00 + start / 256, that is 65024, 65025 and 65026.
        // After C254 they are written as 65025, 65026 and then 65024, so the first page comes
        // last.
        assertEquals(Arrays.asList("C254", "W65025", "W65026", "W65024"), device.log.subList(clear, clear + 4));
        for (int start = 0; start < image.length; start += 256) {
            int end = Math.min(start + 256, image.length);
            // The last page holds only 88 bytes of the image, so each stored page is cut to the
            // slice length before the comparison.
            assertArrayEquals(Arrays.copyOfRange(image, start, end), Arrays.copyOf(device.pages.get(0xFE00 + start / 256), end - start));
        }
    }

    @Test
    public void firmwareLargerThanItsTwoSectorsIsNotWritten() throws Exception {
        SettingsActivity settings = openSettings();
        // 2 * 65536 + 1 is one byte more than two 65536-byte sectors, so the update must stop
        // before any W command.
        updateFirmware(settings, new byte[2 * 65536 + 1]);

        assertBackToLauncher(settings, "Connection lost! Please reconnect!");
        assertFalse(device.log.stream().anyMatch(command -> command.startsWith("W")));
    }

    @Test
    public void firmwareNeedsAFileAndBankA() throws Exception {
        device.bank = 1;
        SettingsActivity settings = openSettings();
        // Without fw.dat, the firmware button only explains where the file goes.
        settings.findViewById(R.id.firmwareButton).performClick();
        dialog("Firmware file not found. Please, put your firmware file to firmware folder");

        assertTrue(new File(FileManager.getFullFolder(FileManager.FIRMWARE_FOLDER, settings), "fw.dat").createNewFile());
        settings.findViewById(R.id.firmwareButton).performClick();
        // Bank 1 is shown as B, so even with the file present the update is refused until bank A
        // is selected.
        dialog("Uploaded failed. Please select bank A and try again.");
    }

    @Test
    public void lostLinkLeadsBackToTheLauncher() throws Exception {
        SettingsActivity settings = openSettings();
        device.drop();

        assertBackToLauncher(settings, "Connection lost! Please reconnect!");
    }
}
