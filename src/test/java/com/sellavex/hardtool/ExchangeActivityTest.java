/*
 * Tests for the exchange screen. Files are written in the layout that writeFile builds, and the
 * screen is reached from the menu of a connected live screen. Each test checks the file list, the
 * buttons a pick turns on, or an upload traced through the device's command log and stored pages.
 * Long uploads are also run across a recreate, a cancelled progress dialog and a dropped link.
 * Each failure must end in an error dialog whose Ok brings back the launcher.
 */
package com.sellavex.hardtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import su.bukin.spploader.R;

public class ExchangeActivityTest extends DeviceScreens {

    /**
     * A file as the device takes it: page counts at 0x50 (length = pages * 256 + 512) and the
     * header text at 105, ended by '~'.
     */
    static byte[] writeFile(File folder, String name, int pages) throws Exception {
        // The length is pages * 256 + 512: one page gives 768 bytes, and two pages give 1024
        // bytes, which is four 256-byte slices.
        byte[] data = new byte[pages * 256 + 512];
        // Seeding with the page count makes the random fill the same on every run for a given
        // size.
        new Random(pages).nextBytes(data);
        // Clears the 16 bytes from 0x50 before the count goes in, so no random bytes sit next to
        // it; the count is stored as a single byte.
        Arrays.fill(data, 0x50, 0x60, (byte) 0);
        data[0x50] = (byte) pages;
        // The 22 bytes land at offsets 105 to 126, inside the 512 extra bytes. The list row shows
        // the first line, and the info dialog shows the text up to '~'.
        byte[] header = "Track one\nby the band~".getBytes();
        System.arraycopy(header, 0, data, 105, header.length);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
        return data;
    }

    static File cache() {
        return new File(FileManager.getFullFolder(FileManager.FILES_FOLDER, RuntimeEnvironment.getApplication()));
    }

    ActivityController<ExchangeActivity> exchange;

    /** The exchange screen as the live screen's menu opens it */
    ExchangeActivity openExchange() throws Exception {
        LiveActivity live = connect();
        shadowOf(live).clickMenuItem(R.id.action_live_exchange);
        // The controller is kept in a field so that later tests can recreate the screen.
        exchange = Robolectric.buildActivity(ExchangeActivity.class, started(live, ExchangeActivity.class)).setup();
        return exchange.get();
    }

    static ListView list(ExchangeActivity activity) {
        return activity.findViewById(R.id.fileListView);
    }

    static void pick(ExchangeActivity activity, int position) {
        ListView list = list(activity);
        // Builds a row view from the adapter and passes the position as the id too, as a tap on
        // that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void newFileInDownloadsMovesToTheCacheAndIsListed() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        writeFile(downloads, "song.tms", 1);
        writeFile(downloads, "other.txt", 1);
        ExchangeActivity activity = openExchange();

        // The .tms file has moved from Downloads to the cache, and the .txt file is not listed, so
        // the list holds one row.
        assertFalse(new File(downloads, "song.tms").exists());
        assertTrue(new File(cache(), "song.tms").exists());
        assertEquals(1, list(activity).getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) list(activity).getAdapter().getItem(0);
        assertEquals("song.tms", row.get(FileManager.FILENAME_MAP_KEY));
        assertEquals("Track one", row.get(FileManager.FILEINFO_MAP_KEY));
        // Nothing is picked yet, so upload stays off.
        assertFalse(activity.findViewById(R.id.uploadButton).isEnabled());
    }

    @Test
    public void emptyCacheTellsWhereToPutFiles() throws Exception {
        openExchange();

        // The hint naming the cache path appears because the cache holds no files.
        dialog("For uploading files to device you need put your file to " + cache().getPath());
    }

    @Test
    public void pickedRowEnablesInfoAndDelete() throws Exception {
        writeFile(cache(), "a.tms", 1);
        writeFile(cache(), "b.tms", 1);
        ExchangeActivity activity = openExchange();
        pick(activity, 1);
        // The name is read from the adapter because the test does not fix which file ends up in
        // row 1.
        String picked = (String) ((Map<?, ?>) list(activity).getAdapter().getItem(1)).get(FileManager.FILENAME_MAP_KEY);

        assertTrue(activity.findViewById(R.id.deleteButton).isEnabled());
        assertTrue(activity.findViewById(R.id.infoButton).isEnabled());
        assertEquals(Color.LTGRAY, ((ColorDrawable) list(activity).getAdapter().getView(1, null, list(activity)).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list(activity).getAdapter().getView(0, null, list(activity)).getBackground()).getColor());

        activity.findViewById(R.id.infoButton).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picked, String.valueOf(shadowOf(info).getTitle()));
        assertEquals("Track one\nby the band", String.valueOf(shadowOf(info).getMessage()));

        activity.findViewById(R.id.deleteButton).performClick();
        press(dialog("Do you want to delete file " + picked + "?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(cache(), picked).exists());
        assertEquals(1, list(activity).getAdapter().getCount());
        // Deleting clears the pick, so all three buttons are off again.
        assertFalse(activity.findViewById(R.id.deleteButton).isEnabled());
        assertFalse(activity.findViewById(R.id.infoButton).isEnabled());
        assertFalse(activity.findViewById(R.id.uploadButton).isEnabled());
    }

    @Test
    public void uploadWritesThePagesZeroPageLast() throws Exception {
        byte[] data = writeFile(cache(), "a.tms", 2);
        ExchangeActivity activity = openExchange();
        pick(activity, 0);
        activity.findViewById(R.id.uploadButton).performClick();
        assertEquals("Uploading file...", String.valueOf(shadowOf(latestDialog()).getTitle()));
        press(dialog("File success uploaded!"), DialogInterface.BUTTON_POSITIVE);

        int start = device.log.indexOf("W0");
        // For two pages the log must run W0, C0, W1 to W4 and then W0 again, so page zero is
        // written both first and last.
        assertEquals(Arrays.asList("W0", "C0", "W1", "W2", "W3", "W4", "W0"), device.log.subList(start, start + 7));
        for (int page = 0; page < 4; page++) {
            // The four 256-byte slices of the 1024-byte file must match the stored pages 0 to 3.
            assertArrayEquals(Arrays.copyOfRange(data, page * 256, page * 256 + 256), device.pages.get(page));
        }
        // A finished upload closes the exchange screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void silentDeviceEndsInUploadError() throws Exception {
        writeFile(cache(), "a.tms", 1);
        ExchangeActivity activity = openExchange();
        device.silent = true;
        pick(activity, 0);
        activity.findViewById(R.id.uploadButton).performClick();

        assertBackToLauncher(activity, "File uploading error! Please reconnect!");
    }

    @Test
    public void fileTooShortForItsHeaderIsNotUploaded() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(cache(), "short.tms"))) {
            // 64 bytes end before offset 105, so no header can be read, and the upload must fail
            // before any W0 or C0 reaches the device.
            out.write(new byte[64]);
        }
        ExchangeActivity activity = openExchange();
        pick(activity, 0);
        activity.findViewById(R.id.uploadButton).performClick();

        assertBackToLauncher(activity, "File uploading error! Please reconnect!");
        assertFalse(device.log.contains("W0") || device.log.contains("C0"));
    }

    /** Waits for the upload to show a page number on the progress dialog */
    ProgressDialog startLongUpload() throws Exception {
        // 60 pages make 15872 bytes, which is 62 slices numbered 0 to 61, long enough to catch the
        // upload part way through.
        writeFile(cache(), "long.tms", 60);
        ExchangeActivity activity = openExchange();
        pick(activity, 0);
        activity.findViewById(R.id.uploadButton).performClick();
        ProgressDialog progress = (ProgressDialog) latestDialog();
        // Waiting for progress 2 shows that pages are going out before the test steps in.
        waitFor("page 2", () -> progress.getProgress() >= 2);
        assertEquals("Uploading file", String.valueOf(shadowOf(progress).getMessage()));
        assertEquals(63, progress.getMax());
        return progress;
    }

    @Test
    public void uploadGoesOnAcrossARotation() throws Exception {
        startLongUpload();
        // recreate goes through the configuration-change path, so the running upload has to carry
        // on into the new screen.
        exchange.recreate();

        press(dialog("File success uploaded!"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(exchange.get().isFinishing());
        // Slice 61 is the last of the 62, so finding it shows the upload finished after the
        // rotation.
        assertTrue(device.pages.containsKey(61));
    }

    @Test
    public void cancelledUploadEndsInUploadError() throws Exception {
        startLongUpload().cancel();

        assertBackToLauncher(exchange.get(), "File uploading error! Please reconnect!");
        // Once the dialog is cancelled, the last slice never arrives.
        assertFalse(device.pages.containsKey(61));
    }

    @Test
    public void lostLinkLeadsBackToTheLauncher() throws Exception {
        Dialog progress = startLongUpload();
        device.drop();

        assertBackToLauncher(exchange.get(), "Connection error! Please reconnect!");
        // The progress dialog is still up after the link error, and cancelling it brings the
        // upload error dialog as well.
        progress.cancel();
        dialog("File uploading error! Please reconnect!");
    }

    @Test
    public void keepScreenOnCanBeSwitchedOff() throws Exception {
        // commit writes at once, so the screen reads false when it is created.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.KEY_PREF_DISABLE_SLEEP, false).commit();
        ExchangeActivity activity = openExchange();

        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
