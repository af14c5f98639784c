/*
 * Robolectric tests of MainActivity's screen flow: the first-run privacy consent and what agreeing
 * or refusing starts, the login screen's links, how the WebView client routes tel, mailto and site
 * links, handles back and file picking, and treats landing on an authorisation page as an expired
 * session, and how a lost renderer or a blank page reloads the worker entry. Every test begins
 * from a fresh process; some add a stored login so the work pages open at launch.
 */
package cn.soltadex.sjz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import demo.AdSdkInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.soltadex.sjz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * The worker entry URL for city 24, the city the tests give storeLogin.
     */
    private static final String ENTRY = String.format(Constants.WORKER_ENTRY_URL, 24);

    @Before
    public void fresh() throws Exception {
        freshProcess();
    }

    private static boolean agreed() {
        // Consent lives as privacy_agreed in the qns_privacy preferences; false when never set.
        return RuntimeEnvironment.getApplication().getSharedPreferences("qns_privacy", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
    }

    @Test
    public void refusingThePrivacyPolicyClosesTheAppAndStoresNothing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Refusing toasts, finishes the activity, and neither stores consent nor starts the ad
        // SDK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("您已拒绝隐私政策，无法使用本应用", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(agreed());
        assertFalse(AdSdkInit.isInitCalled());
    }

    @Test
    public void agreeingStartsTheAdSdkAndShowsTheSplashThenTheLoginScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(agreed());
        assertTrue(AdSdkInit.isInitCalled());
        // After agreeing, the splash is in the overlay by 1200 ms with the login screen hidden;
        // 2000 ms later the splash is gone and the login screen shows.
        idle(1200);
        ViewGroup overlay = a.findViewById(R.id.ad_overlay);
        assertEquals(1, overlay.getChildCount());
        assertTrue(shown(a, R.id.ad_overlay));
        assertFalse(shown(a, R.id.login_layout));
        idle(2000);
        assertEquals(0, overlay.getChildCount());
        assertTrue(shown(a, R.id.login_layout));

        // A later launch opens straight on the login screen; the shown-dialog count proves no
        // second consent dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(shown(launch(new Intent()).get(), R.id.login_layout));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theThreeLinksOpenInTheAppAndBackReturnsToTheLoginScreen() {
        MainActivity a = launch(new Intent()).get();
        WebView web = a.findViewById(R.id.webview);
        int[] links = {R.id.register_link, R.id.user_agreement_link, R.id.privacy_policy_link};
        // Expected pages in the same order as the links; both agreement links open one page at
        // different anchors.
        String[] pages = {"register.php", "privacy.php#two", "privacy.php#one"};
        for (int i = 0; i < links.length; i++) {
            a.findViewById(links[i]).performClick();
            assertEquals("https://worker.example/api_worker/" + pages[i], shadowOf(web).getLastLoadedUrl());
            assertTrue(shown(a, R.id.content_layout));
            assertFalse(shown(a, R.id.login_layout));
            // With no WebView history, back leaves the page view and returns to the login screen.
            shadowOf(web).setCanGoBack(false);
            a.onBackPressed();
            assertTrue(shown(a, R.id.login_layout));
            assertFalse(shown(a, R.id.content_layout));
        }
    }

    @Test
    public void pageLinksDialMailOrLoadInPlaceBackWalksTheHistoryAndFilesArePicked() {
        storeLogin("sid", 1001, 24);
        MainActivity a = launch(new Intent()).get();
        ShadowActivity sa = shadowOf(a);
        WebView web = a.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every case returns true: tel and mailto start the dial and send-to intents, while a page
        // on the site is loaded into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, sa.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
        assertEquals(Intent.ACTION_SENDTO, sa.getNextStartedActivity().getAction());
        String next = Constants.BASE_URL + "/app/next.php";
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        // With history, back steps the WebView back once and the activity keeps running.
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        Uri[][] picked = {new Uri[0]};
        Uri one = Uri.parse("content://images/1");
        Uri two = Uri.parse("content://images/2");
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
        Intent chooser = sa.getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", one));
        data.getClipData().addItem(new ClipData.Item(two));
        sa.receiveResult(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{one, two}, picked[0]);

        // A cancelled pick still answers the callback, with null, so the page is not left waiting.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void anAuthPageMeansTheSessionExpired() {
        // Three URL forms count as an auth page: the WeChat OAuth authorize URL, the site's auth
        // login route, and any URL with a=oauth.
        String[] authPages = {"https://open.weixin.qq.com/connect/oauth2/authorize?appid=x",
                Constants.BASE_URL + "/app/index.php?i=1&c=auth&a=login", Constants.BASE_URL + "/x.php?a=oauth"};
        storeLogin("sid", 1001, 24);
        MainActivity a = null;
        WebView web = null;
        for (String page : authPages) {
            a = launch(new Intent()).get();
            web = a.findViewById(R.id.webview);
            int toasts = ShadowToast.shownToastCount();
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(a, R.id.login_layout));
            assertFalse(shown(a, R.id.content_layout));
        }
        // Once the login screen has opened the privacy page, finishing the same auth URL produces
        // no expiry toast.
        a.findViewById(R.id.privacy_policy_link).performClick();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(web).getWebViewClient().onPageFinished(web, authPages[1]);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pagesArePatchedAndTheEntryIsReloadedWhenTheRendererGoesOrThePageIsBlank() {
        storeLogin("sid-1", 1001, 24);
        ActivityController<MainActivity> c = launch(new Intent());
        WebView web = c.get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, ENTRY);
        // Finishing the entry injects the patch script, marked by window.__qns_wx_patched=true,
        // and mixed content is refused.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__qns_wx_patched=true"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        web.loadUrl("about:blank");
        // Returning true reports the renderer loss as handled; the dead WebView must then be
        // destroyed and a new one put in its place.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        WebView dead = web;
        web = c.get().findViewById(R.id.webview);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNotSame(dead, web);
        // The replacement keeps the same client, the QnAd bridge and the user agent, and reloads
        // the entry with a _t parameter appended.
        assertSame(client, shadowOf(web).getWebViewClient());
        assertNotNull(shadowOf(web).getJavascriptInterface("QnAd"));
        assertEquals(dead.getSettings().getUserAgentString(), web.getSettings().getUserAgentString());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ENTRY + "&_t="));

        // A titleless page after the entry had loaded counts as blank; on resume the session
        // cookie is set again from the stored sid and the entry reloaded.
        web.loadUrl(null);  // a blank page: no title, after the entry had loaded
        CookieManager.getInstance().removeAllCookies(null);
        c.pause().resume();
        assertEquals("PHPSESSID=sid-1", CookieManager.getInstance().getCookie(Constants.BASE_URL));
        // String.valueOf keeps the check from throwing if the last loaded URL is null.
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(ENTRY + "&_t="));
    }
}
