/*
 * Keeps one screen-wide template banner in a given container and replaces it on a timer. show
 * starts a load, which requests one express banner and renders it. A render success swaps the view
 * into the container and schedules the next load in 30 s, while an error, an empty result or a
 * render failure schedules a retry in 15 s instead. All timing goes through one main-thread
 * Handler and one refresh Runnable. The flags mStarted, mPaused, mLoading and mDestroyed decide
 * whether a load or a reschedule may happen, and after stop, show, resume and load do nothing.
 */
package demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.List;

/**
 * Banner（模板化）：
 * - 宽为屏幕宽度，高 50dp
 * - 加载成功后直接挂到传入容器；每 30s 刷新
 * - 加载前判断穿山甲 SDK 是否已就绪
 */
public class BannerAdManager {
    private static final String TAG = "BannerAdManager";
    private static final long REFRESH_INTERVAL = 30_000L;
    private static final long RETRY_INTERVAL = 15_000L;
    private static final int HEIGHT_DP = 50;

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private TTNativeExpressAd mAd;
    /**
     * Main-looper Handler, so the refresh Runnable runs on the UI thread; every post is preceded
     * by removeCallbacks, which keeps at most one refresh pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed = false;
    private boolean mPaused = false;
    private boolean mLoading = false;
    /**
     * True between show and hide or stop; a render that finishes while it is false is discarded.
     */
    private boolean mStarted = false;

    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /**
     * The container starts hidden and becomes visible only in show or after a banner is attached.
     * A null container is tolerated throughout: loads still run but nothing is displayed.
     */
    public BannerAdManager(Activity activity, ViewGroup bannerContainer) {
        mActivity = activity;
        mContainer = bannerContainer;
        if (mContainer != null) {
            mContainer.setVisibility(View.GONE);
        }
    }

    /** 显示容器，尚无广告时开始加载 */
    public void show() {
        if (mDestroyed) return;
        mStarted = true;
        mPaused = false;
        if (mContainer != null) mContainer.setVisibility(View.VISIBLE);
        // An attached ad or a load in flight is left alone, so repeated show calls do not start
        // parallel requests.
        if (mAd == null && !mLoading) load();
    }

    public void hide() {
        mPaused = true;
        mStarted = false;
        // Unlike stop, hide keeps the manager reusable: clearing mStarted and the ad makes the
        // next show load a fresh banner.
        mHandler.removeCallbacks(mRefreshTask);
        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer.setVisibility(View.GONE);
        }
        safeDestroy(mAd);
        mAd = null;
    }

    /** 兼容旧调用：start -> show */
    @Deprecated
    public void start() {
        show();
    }

    public void pause() {
        mPaused = true;
        mHandler.removeCallbacks(mRefreshTask);
    }

    public void resume() {
        if (mDestroyed) return;
        mPaused = false;
        // With a load in flight nothing is posted here; its completion calls scheduleNext or
        // scheduleRetry, which now see mPaused cleared. Otherwise the next load runs one second
        // later through the refresh task.
        if (mStarted && !mLoading) {
            mHandler.removeCallbacks(mRefreshTask);
            mHandler.postDelayed(mRefreshTask, 1000);
        }
    }

    private void load() {
        // mLoading prevents overlapping requests; every exit of the request below clears it:
        // onError, an empty list, render failure or success, and both catch blocks.
        if (mDestroyed || mPaused || mLoading) return;
        if (mActivity == null || mActivity.isFinishing()) return;
        // SDK not ready yet: poll again after RETRY_INTERVAL without marking a load in flight.
        if (!AdSdkInit.isReady()) {
            mHandler.removeCallbacks(mRefreshTask);
            mHandler.postDelayed(mRefreshTask, RETRY_INTERVAL);
            return;
        }
        mLoading = true;
        try {
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            // Width in dp, e.g. 1080 px at density 3.0 gives 360, so the slot asks for a 360 x 50
            // dp banner.
            float widthDp = dm.widthPixels / dm.density;

            AdSlot slot = new AdSlot.Builder()
                    .setCodeId("YOUR_BANNER_CODE_ID")
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(widthDp, HEIGHT_DP)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();

            TTAdSdk.getAdManager().createAdNative(mActivity).loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.w(TAG, "banner onError " + code + " " + message);
                    mLoading = false;
                    scheduleRetry();
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // Only the first ad is used, matching setAdCount(1); a null or empty list is
                    // handled like an error.
                    if (ads == null || ads.isEmpty()) {
                        mLoading = false;
                        scheduleRetry();
                        return;
                    }
                    TTNativeExpressAd ad = ads.get(0);
                    try {
                        ad.setSlideIntervalTime(30_000);
                        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {}

                            @Override
                            public void onAdShow(View view, int type) {}

                            @Override
                            public void onRenderFail(View view, String msg, int code) {
                                Log.w(TAG, "banner onRenderFail " + code + " " + msg);
                                mLoading = false;
                                // The failed ad was never stored in mAd, so destroying it leaves
                                // any banner already shown in place.
                                safeDestroy(ad);
                                scheduleRetry();
                            }

                            @Override
                            public void onRenderSuccess(View view, float width, float height) {
                                Log.i(TAG, "banner onRenderSuccess " + width + "x" + height);
                                mLoading = false;
                                // stop() or hide() may have run while loading; the fresh ad is then
                                // released instead of attached, so the next show() loads anew.
                                if (mDestroyed || !mStarted) { safeDestroy(ad); return; }
                                try {
                                    if (mContainer != null) {
                                        // The container holds only the newest banner view; a view
                                        // that still has another parent is detached first, since
                                        // addView rejects a child that already has a parent.
                                        mContainer.removeAllViews();
                                        if (view != null) {
                                            if (view.getParent() != null) {
                                                ((ViewGroup) view.getParent()).removeView(view);
                                            }
                                            mContainer.addView(view);
                                            mContainer.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Throwable t) {
                                    Log.e(TAG, "banner 贴图异常 " + t);
                                }
                                // 释放上一个广告，保留最新
                                if (mAd != null && mAd != ad) {
                                    safeDestroy(mAd);
                                }
                                // mAd now owns the rendered ad until hide, stop or the next
                                // successful render destroys it.
                                mAd = ad;
                                // If pause ran during the load, nothing is posted here and resume
                                // re-arms the refresh.
                                scheduleNext();
                            }
                        });
                        // 4：下载类广告
                        if (ad.getInteractionType() == 4) {
                            ad.setDownloadListener(new SimpleDownloadListener());
                        }
                        // mLoading stays true after this call until a render callback or the catch
                        // below clears it.
                        ad.render();
                    } catch (Throwable t) {
                        Log.e(TAG, "banner 处理异常 " + t);
                        mLoading = false;
                        safeDestroy(ad);
                        scheduleRetry();
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "banner load 异常 " + t);
            mLoading = false;
            scheduleRetry();
        }
    }

    private void scheduleNext() {
        mHandler.removeCallbacks(mRefreshTask);
        if (!mDestroyed && !mPaused) {
            mHandler.postDelayed(mRefreshTask, REFRESH_INTERVAL);
        }
    }

    private void scheduleRetry() {
        mHandler.removeCallbacks(mRefreshTask);
        if (!mDestroyed && !mPaused) {
            mHandler.postDelayed(mRefreshTask, RETRY_INTERVAL);
        }
    }

    /**
     * Null-tolerant and swallows any Throwable from destroy, so a failing ad cannot interrupt the
     * cleanup that follows.
     */
    private void safeDestroy(TTNativeExpressAd ad) {
        if (ad != null) {
            try { ad.destroy(); } catch (Throwable ignored) {}
        }
    }

    public void stop() {
        // Once set, a callback still arriving from an in-flight request destroys its ad instead of
        // attaching it, and no retry or refresh is posted.
        mDestroyed = true;
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer.setVisibility(View.GONE);
        }
        safeDestroy(mAd);
        mAd = null;
    }
}
