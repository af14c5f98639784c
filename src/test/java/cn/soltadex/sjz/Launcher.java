/*
 * Runs the app's normal start-up inside Robolectric and reports the first screen on standard
 * output. main runs the single test through JUnitCore and turns its result into the process exit
 * status. The test resolves the launcher activity from the package manager rather than naming it,
 * starts it, then prints either the showing alert dialog's title and buttons or every visible text
 * in the window.
 */
package cn.soltadex.sjz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, as Android starts it: the manifest's application,
 * then the launcher activity from the package's launch intent; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // asSubclass throws ClassCastException if the launch component is not an Activity, failing
        // the run instead of starting something else.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity: " + cls.getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is reported; any other dialog, or none, falls back to listing
        // the screen's texts.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle());
            System.out.println("buttons: " + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + " / " + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        } else {
            printTexts(activity.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped even if
        // they are themselves visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("shows: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
