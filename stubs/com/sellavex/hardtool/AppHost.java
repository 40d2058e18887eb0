/*
 * The start command's host, not a test: Robolectric plays Android here. It creates the application
 * from the manifest, bonds the device stand-in, launches the launcher activity and prints what its
 * screen shows, then presses Connect as a user would and prints the live screen it leads to.
 * Run: mvn -q test -Dtest=AppHost -Dmaven.test.redirectTestOutputToFile=false
 */
package com.sellavex.hardtool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.bukin.spploader.R;

/**
 * After SellaVexDevice.bond(), launches the launcher activity under Robolectric and prints its
 * visible view tree: texts, clickable ones in brackets, and determinate progress bars. It then
 * clicks Connect, idles the main looper up to 100 times 50 ms apart until an activity is started,
 * and prints that LiveActivity screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        SellaVexDevice.bond();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print("Launcher screen", launcher);

        launcher.findViewById(R.id.connectButton).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        if (next == null) {
            print("Launcher screen after Connect", launcher);
            return;
        }
        Activity live = Robolectric.buildActivity(LiveActivity.class, next).setup().get();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("Live screen after Connect", live);
        live.finish();
        ((DeviceApplication) context).getDeviceControler().close();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
