/*
 * Shared base for the screen tests. Before each test it bonds the test device and takes the
 * controller that the app screens share from the application. After each test it closes that
 * controller, sets it back to IDLE and drops the device. Subclasses drive the screens through
 * launch, connect and open. They wait with waitFor, which keeps idling the main looper so posted
 * work runs while a condition is polled.
 */
package com.sellavex.hardtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import su.bukin.spploader.R;

/**
 * Runs the app as a user does: launcher screen first, then the screens it leads to, against the
 * device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceScreens {

    SellaVexDevice device;
    DeviceControler controler;

    @Before
    public void bondDevice() {
        device = SellaVexDevice.bond();
        controler = ((DeviceApplication) RuntimeEnvironment.getApplication()).getDeviceControler();
    }

    @After
    public void dropDevice() throws Exception {
        // Closes the connection before the device goes away, and sets IDLE so the next test finds
        // the controller in that state.
        controler.close();
        controler.setState(DeviceControler.IDLE);
        device.drop();
    }

    /** Idles the main looper until the condition holds, 10 s at most */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s limit; each round idles first, so a
        // condition met by work already posted returns without sleeping.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    static MainActivity launch() {
        // setup takes the activity through create, start and resume, so the listener set in
        // onCreate and onResume is in place when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Connect on the launcher screen, then the live screen it opens, with a state shown */
    LiveActivity connect() throws InterruptedException {
        MainActivity main = launch();
        main.findViewById(R.id.connectButton).performClick();
        LiveActivity live = open(main, LiveActivity.class);
        waitFor("a state reply", () -> text(live, R.id.foundTextView).length() > 0);
        return live;
    }

    /** The screen that the activity started, created as Android does */
    static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = started(from, screen);
        // Robolectric only records the intent passed to startActivity, so the test builds the
        // started screen from that intent itself.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent started(Activity from, Class<? extends Activity> screen) throws InterruptedException {
        // A one-slot array lets the lambda keep the intent it polled, because a lambda may not
        // assign a local variable.
        Intent[] intent = new Intent[1];
        waitFor(screen.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Comparing class names makes a wrong screen fail here instead of later.
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog(String message) throws InterruptedException {
        waitFor("dialog " + message, () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is showing and has exactly this message counts; String.valueOf
            // turns a null message into "null" instead of throwing.
            return latest != null && latest.isShowing() && message.equals(String.valueOf(shadowOf(latest).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the work posted by the button click run before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The error dialog's Ok leads back to the launcher screen */
    static void assertBackToLauncher(Activity from, String message) throws InterruptedException {
        press(dialog(message), DialogInterface.BUTTON_POSITIVE);
        Intent intent = started(from, MainActivity.class);
        // The launcher must come back with CLEAR_TOP set, which is tested by masking the intent
        // flags.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
