/*
 * Checks the first launch: the application context is set, and a consent dialog with agree and
 * refuse buttons shows the privacy page.
 */
package cn.soltadex.sjz;

import android.app.AlertDialog;
import android.webkit.WebView;

import cn.soltadex.sjz.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchShowsThePrivacyDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getContext());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策与用户协议", shadowOf(dialog).getTitle().toString());
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The dialog's content view is the WebView itself, so its last loaded URL shows which page
        // the user is asked to read.
        WebView page = (WebView) shadowOf(dialog).getView();
        assertEquals("https://worker.example/api_worker/privacy.php", shadowOf(page).getLastLoadedUrl());
    }
}
