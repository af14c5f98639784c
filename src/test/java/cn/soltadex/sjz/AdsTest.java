/*
 * Robolectric tests for the ad features: the banner on the ad gold page and its refresh timing,
 * the feed ad the page places through the QnAd JavaScript bridge, rewarded video outcomes reported
 * back to the page, the splash timeout and SDK start-up. Each test starts from a fresh process
 * with a stored login and a launched MainActivity. TTAdSdk.setNextLoads and setNextPlay script
 * what the next loads and plays do, and idle moves time on by the given milliseconds, so retries
 * and refreshes are checked to the millisecond. What the page receives is read back as the last
 * evaluated JavaScript.
 */
package cn.soltadex.sjz;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import demo.AdSdkInit;
import demo.BannerAdManager;
import demo.SplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static cn.soltadex.sjz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final int NO_FILL = 20001;

    private ActivityController<MainActivity> app;
    private WebView web;
    private MainActivity.QnAdBridge qnAd;

    @Before
    public void startLoggedIn() throws Exception {
        freshProcess();
        storeLogin("sid", 1001, 24);
        app = launch(new Intent());
        web = app.get().findViewById(R.id.webview);
        // The object the page sees as window.QnAd; tests call its methods directly instead of
        // through page script.
        qnAd = (MainActivity.QnAdBridge) shadowOf(web).getJavascriptInterface("QnAd");
    }

    /** What the page last received, as the evaluated window.QnOn… call. */
    private String pageGot() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static String call(String fn, String arg) {
        // Builds the guarded call the app evaluates: call("QnOnFeedLoad", "1") gives
        // window.QnOnFeedLoad&&window.QnOnFeedLoad("1"); so a page without the handler ignores it.
        return "window." + fn + "&&window." + fn + "(\"" + arg + "\");";
    }

    @Test
    public void bannerShowsOnlyOnTheAdGoldPageAndFollowsTheActivity() {
        FrameLayout banner = app.get().findViewById(R.id.banner_container);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the ad gold page shows the banner; moving to the worker entry hides it and
        // drops the ad view, while a hash on the ad gold URL still counts as that page.
        client.onPageFinished(web, Constants.BASE_URL + "/api_worker/ad_gold.php");
        idle(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        client.doUpdateVisitedHistory(web, String.format(Constants.WORKER_ENTRY_URL, 24), false);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
        client.doUpdateVisitedHistory(web, Constants.BASE_URL + "/api_worker/ad_gold.php#tasks", false);
        idle(0);
        View ad = banner.getChildAt(0);

        // While paused no refresh happens even across 60 s, but resuming brings a new ad within a
        // second; destroying the activity empties and hides the container.
        app.pause();
        idle(60_000);
        assertSame(ad, banner.getChildAt(0));
        app.resume();
        idle(1000);
        assertNotSame(ad, banner.getChildAt(0));

        app.pause().stop().destroy();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void bannerRefreshesAfter30sRetriesAFailureAfter15sAndStopsWhenHidden() {
        FrameLayout box = new FrameLayout(app.get());
        BannerAdManager banner = new BannerAdManager(app.get(), box);
        // The first ad appears at once and is replaced at exactly 30 000 ms, not at 29 999.
        banner.show();
        idle(0);
        View first = box.getChildAt(0);
        idle(29_999);
        assertSame(first, box.getChildAt(0));
        idle(1);
        View second = box.getChildAt(0);
        assertNotSame(first, second);

        // A failed refresh at the next 30 s mark keeps the old ad and is retried 15 000 ms later,
        // not after another full 30 s.
        TTAdSdk.setNextLoads(1, 0, NO_FILL, "no fill");
        idle(30_000);
        assertSame(second, box.getChildAt(0));
        idle(14_999);
        assertSame(second, box.getChildAt(0));
        idle(1);
        assertNotSame(second, box.getChildAt(0));

        banner.hide();
        idle(60_000);
        assertEquals(0, box.getChildCount());
        assertEquals(View.GONE, box.getVisibility());

        // A load still on the way when hide() is called must not add its ad when it lands 1000 ms
        // later; the next show() loads afresh and restarts the 30 s cycle.
        TTAdSdk.setNextLoads(1, 1000, 0, null);  // hidden while its load is on the way
        banner.show();
        banner.hide();
        idle(1000);
        assertEquals(0, box.getChildCount());
        assertEquals(View.GONE, box.getVisibility());
        banner.show();
        idle(0);
        View fresh = box.getChildAt(0);
        idle(30_000);
        assertNotSame(fresh, box.getChildAt(0));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void feedShowsAtThePagesDpRectangleAndReportsItsLoad() {
        assertEquals("app", qnAd.getEnv());
        assertEquals("QnsWorker/1.1", qnAd.getVersion());
        FrameLayout overlay = app.get().findViewById(R.id.ad_overlay);
        qnAd.showFeed(10, 20, 300, 150);
        idle(0);
        assertEquals(call("QnOnFeedLoad", "1"), pageGot());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        FrameLayout holder = (FrameLayout) overlay.getChildAt(0);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1, holder.getChildCount());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.getLayoutParams();
        assertArrayEquals(new int[]{600, 300, 20, 40}, new int[]{lp.width, lp.height, lp.leftMargin, lp.topMargin});

        // moveFeed clamps a zero width to 1 px, and x = -5.5 dp becomes a -11 px margin.
        qnAd.moveFeed(-5.5f, 0, 0, 150);
        lp = (FrameLayout.LayoutParams) holder.getLayoutParams();
        assertArrayEquals(new int[]{1, 300, -11, 0}, new int[]{lp.width, lp.height, lp.leftMargin, lp.topMargin});

        qnAd.hideFeed();
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(0, holder.getChildCount());

        // A failed feed load reports 0 to the page and leaves the holder empty; a load hidden
        // mid-flight is dropped, just as for the banner.
        TTAdSdk.setNextLoads(1, 0, NO_FILL, "no fill");
        qnAd.showFeed(10, 20, 300, 150);
        idle(0);
        assertEquals(call("QnOnFeedLoad", "0"), pageGot());
        assertEquals(0, holder.getChildCount());

        TTAdSdk.setNextLoads(1, 1000, 0, null);  // hidden while its load is on the way
        qnAd.showFeed(10, 20, 300, 150);
        qnAd.hideFeed();
        idle(1000);
        assertEquals(0, holder.getChildCount());
        qnAd.showFeed(10, 20, 300, 150);
        idle(0);
        assertEquals(1, holder.getChildCount());
    }

    @Test
    public void playRewardReportsTheRewardWithItsEcpm() {
        qnAd.playReward();
        idle(3000);
        assertEquals(call("QnOnReward", "1.00"), pageGot());
    }

    @Test
    public void rewardRefusesWhenNotReadyOrBusyRetries840040AndReportsEachOutcome() throws Exception {
        // A second playReward while one is running is refused at once; the first still reports its
        // reward, 1.00, within 3000 ms.
        qnAd.playReward();
        qnAd.playReward();
        idle(0);
        assertEquals(call("QnOnRewardFail", "上一次广告还没结束"), pageGot());
        idle(3000);
        assertEquals(call("QnOnReward", "1.00"), pageGot());

        TTAdSdk.setNextLoads(3, 0, 840040, "config not ready");
        // Sets the last evaluated script to the empty string, so the next assert proves nothing
        // reached the page during the retries.
        web.evaluateJavascript("", null);
        // Three 840040 failures are retried without telling the page and the reward still arrives;
        // four in a row end in a fail report carrying the code.
        qnAd.playReward();
        idle(18_999);
        assertEquals("", pageGot());
        idle(3000);
        assertEquals(call("QnOnReward", "1.00"), pageGot());
        TTAdSdk.setNextLoads(4, 0, 840040, "config not ready");
        qnAd.playReward();
        idle(20_000);
        assertEquals(call("QnOnRewardFail", "广告加载失败(840040)"), pageGot());

        TTAdSdk.setNextPlay(true, false);
        qnAd.playReward();
        idle(3000);
        assertEquals(call("QnOnRewardFail", "未完整观看激励视频"), pageGot());
        TTAdSdk.setNextPlay(false, true);
        qnAd.playReward();
        idle(3000);
        assertEquals(call("QnOnRewardFail", "广告播放出错"), pageGot());

        // With the SDK's static state cleared the app is not ready, and playReward refuses
        // synchronously instead of loading.
        clearStatics(TTAdSdk.class);
        qnAd.playReward();
        idle(0);
        assertEquals(call("QnOnRewardFail", "广告还没准备好，请稍后再试"), pageGot());
    }

    @Test
    public void splashEndsOnceOnTimeoutOnFailureOrWhenTheSdkIsNotReady() throws Exception {
        FrameLayout box = new FrameLayout(app.get());
        int[] finished = {0};
        // A 5000 ms load loses to the 3000 ms timeout: the callback fires once at exactly 3000 ms
        // and not again when the late load lands, leaving the container empty and hidden.
        TTAdSdk.setNextLoads(1, 5000, 0, null);
        new SplashAdManager(app.get(), box, () -> finished[0]++).load();
        idle(2999);
        assertEquals(0, finished[0]);
        idle(1);
        assertEquals(1, finished[0]);
        idle(10_000);
        assertEquals(1, finished[0]);
        assertEquals(0, box.getChildCount());
        assertEquals(View.GONE, box.getVisibility());

        // A no-fill load ends the splash straight away; with the SDK cleared the callback runs
        // inside load() itself, before any idle.
        TTAdSdk.setNextLoads(1, 0, NO_FILL, "no fill");
        new SplashAdManager(app.get(), box, () -> finished[0]++).load();
        idle(0);
        assertEquals(2, finished[0]);
        clearStatics(TTAdSdk.class);
        new SplashAdManager(app.get(), box, () -> finished[0]++).load();
        assertEquals(3, finished[0]);
    }

    @Test
    public void adSdkInitsOnceAndIsReadyOnlyWhenItsStartSucceededAndTheSdkSaysSo() throws Exception {
        freshProcess();
        assertFalse(AdSdkInit.isInitCalled());
        AdSdkInit.init(RuntimeEnvironment.getApplication());
        assertTrue(AdSdkInit.isInitCalled());
        // init records the call at once but readiness only after the posted start-up work runs;
        // once the SDK's state is cleared even a repeated init cannot make it ready.
        assertFalse(AdSdkInit.isReady());
        idle(0);
        assertTrue(AdSdkInit.isReady());

        clearStatics(TTAdSdk.class);
        assertFalse(AdSdkInit.isReady());
        AdSdkInit.init(RuntimeEnvironment.getApplication());
        idle(0);
        assertFalse(AdSdkInit.isReady());
    }
}
