/*
 * Helpers shared by the app's Robolectric tests. They reset state that would outlive one test,
 * such as the ad SDK's statics, and they seed the shared preferences that MainActivity reads.
 * Callers seed the preferences with agreePrivacy and storeLogin before they call launch. launch
 * builds the activity and runs five seconds of looper time. waitFor mixes main-looper idles with
 * real sleeps, so that work on other threads can post its results back.
 */
package cn.soltadex.sjz;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import demo.AdSdkInit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does and waits on it; clears what one process keeps between tests. */
final class TestSupport {

    private TestSupport() {
    }

    /** The ad SDK starts once a process: each test starts as a fresh process would. */
    static void freshProcess() throws Exception {
        // For TTAdSdk this resets sConfig, sStarted and the load and play controls, so an earlier
        // test's setNextLoads or setNextPlay does not leak into the next test.
        clearStatics(AdSdkInit.class, TTAdSdk.class);
    }

    /**
     * Sets every non-final static field of each class back to zero, false or null, as if the class
     * had just loaded.
     */
    static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Final fields are skipped, because Field.set on a static final field throws even
                // after setAccessible.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Only boolean, int and long get a zero value and every other field gets null, so
                // a cleared class must hold only reference statics or these three primitive types.
                Object none = null;
                if (t == boolean.class) none = false;
                if (t == int.class) none = 0;
                if (t == long.class) none = 0L;
                f.set(null, none);
            }
        }
    }

    static void agreePrivacy() {
        // apply updates the in-memory preferences at once, so an activity built right after this
        // already sees the consent.
        RuntimeEnvironment.getApplication().getSharedPreferences("qns_privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).apply();
    }

    static void storeLogin(String sid, int uid, int cityid) {
        // These three values form the stored session that the tests use to start the app as logged
        // in.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                .edit().putString(Constants.KEY_SID, sid).putInt(Constants.KEY_UID, uid)
                .putInt(Constants.KEY_CITYID, cityid).apply();
    }

    /** A later launch (consent given): the splash runs and closes, then login or work pages show. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // Consent is stored before the activity is built, so setup takes the path of a later
        // launch.
        agreePrivacy();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Five seconds of looper time cover the splash, which the ad SDK closes after 2000 ms.
        idle(5000);
        return c;
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs the tasks that fall due;
        // threads other than main are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds, while background requests finish. */
    static void waitFor(BooleanSupplier cond) {
        // There are at most 500 rounds with a 20 ms sleep each, so roughly ten seconds of real
        // time pass before the test fails.
        for (int i = 0; i < 500; i++) {
            // idle runs only the tasks due now and does not move the clock, so delayed tasks need
            // idle(ms) instead.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                // The real sleep lets network and socket threads make progress and post their
                // results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void waitForToast(int countBefore) {
        // countBefore has to be read before the action that shows the toast; otherwise a toast
        // that came quickly could be counted as old.
        waitFor(() -> ShadowToast.shownToastCount() > countBefore);
    }

    /** Fills the login form and presses the login button. */
    static void phoneLogin(MainActivity a, String mobile, String password, boolean agree) {
        ((CheckBox) a.findViewById(R.id.agree_checkbox)).setChecked(agree);
        ((EditText) a.findViewById(R.id.mobile_input)).setText(mobile);
        ((EditText) a.findViewById(R.id.password_input)).setText(password);
        // The click listener runs at once, but any request it starts finishes later, so callers
        // follow this with waitFor.
        a.findViewById(R.id.login_btn).performClick();
    }

    static boolean shown(MainActivity a, int id) {
        // The id must be in the current layout; otherwise findViewById returns null and this
        // throws.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
