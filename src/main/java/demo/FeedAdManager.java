/*
 * Shows one template feed ad in a FrameLayout holder placed at a dp rectangle inside a given root
 * view, refreshes it on a timer and reports each outcome to an optional Listener. showAt creates
 * or repositions the holder, makes it visible and starts a load. A load requests one express ad
 * and renders it. On success the view is attached and a 30 s refresh is scheduled, while any
 * failure reports false and retries after 15 s. mVisible gates both loading and rescheduling, and
 * destroy detaches the holder for good.
 */
package demo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.List;

/**
 * 信息流模板广告
 * - 通过 showAt 指定窗口位置/尺寸（dp）并显示；moveTo 可移动位置
 * - 加载成功后直接渲染到窗口容器；加载前判定SDK是否准备就绪
 * - 通过 Listener 回调加载状态
 */
public class FeedAdManager {
    private static final String TAG = "FeedAdManager";
    private static final long REFRESH_INTERVAL = 30_000L;
    private static final long RETRY_INTERVAL = 15_000L;

    /**
     * Receives true after each successful render and false after each error, empty result, render
     * failure or exception; a load skipped because the SDK is not ready reports nothing.
     */
    public interface Listener {
        /** 加载状态：true=有信息流内容可展示，false=无内容/失败 */
        void onLoadState(boolean hasContent);
    }

    private final Activity mActivity;
    private final ViewGroup mRoot;
    private FrameLayout mHolder;
    private TTNativeExpressAd mAd;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed = false;
    private boolean mVisible = false;
    private boolean mLoading = false;
    /**
     * Last requested rectangle in dp (left, top, width, height), kept so buildParams can rebuild
     * the layout and load can size the request.
     */
    private float mL, mT, mW, mH;

    /**
     * Optional; while null, load results are not reported.
     */
    private Listener mListener;

    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() { load(); }
    };

    public FeedAdManager(Activity activity, ViewGroup root) {
        this.mActivity = activity;
        this.mRoot = root;
    }

    public void setListener(Listener l) { this.mListener = l; }

    public void showAt(float l, float t, float w, float h) {
        // After destroy, or with a missing or finishing activity, the call is ignored and no
        // holder is created.
        if (mDestroyed || mActivity == null || mActivity.isFinishing()) return;
        mL = l; mT = t; mW = w; mH = h;
        // The holder is created once and reused; later calls only replace its layout params.
        if (mHolder == null) {
            mHolder = new FrameLayout(mActivity);
            mHolder.setBackgroundColor(Color.TRANSPARENT);
            mRoot.addView(mHolder, buildParams());
        } else {
            mHolder.setLayoutParams(buildParams());
        }
        // The root is shared with the splash, which hides it when it closes.
        mRoot.setVisibility(View.VISIBLE);
        mHolder.setVisibility(View.VISIBLE);
        mVisible = true;
        // An existing ad or a request in flight is kept, so a repeated showAt only moves and
        // reveals the holder.
        if (mAd == null && !mLoading) {
            load();
        }
    }

    public void moveTo(float l, float t, float w, float h) {
        // Does nothing before the first showAt, since no holder exists yet; it never starts a
        // load.
        if (mDestroyed || mHolder == null) return;
        mL = l; mT = t; mW = w; mH = h;
        mHolder.setLayoutParams(buildParams());
    }

    private FrameLayout.LayoutParams buildParams() {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // A non-positive density falls back to 1, treating dp as pixels.
        float density = dm.density <= 0 ? 1f : dm.density;
        // Example at density 2.75: a 300 x 160 dp box at (16, 40) gives 825 x 440 px with margins
        // 44 and 110. Width and height are clamped to at least 1 px, while the margins are only
        // truncated.
        int wPx = Math.max(1, (int) (mW * density));
        int hPx = Math.max(1, (int) (mH * density));
        int lPx = (int) (mL * density);
        int tPx = (int) (mT * density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wPx, hPx);
        lp.leftMargin = lPx;
        lp.topMargin = tPx;
        return lp;
    }

    /**
     * Only the holder is hidden; the shared root keeps its visibility. The holder stays in the
     * root, so a later showAt reuses it and loads a new ad.
     */
    public void hide() {
        mVisible = false;
        mHandler.removeCallbacks(mRefreshTask);
        if (mHolder != null) {
            mHolder.removeAllViews();
            mHolder.setVisibility(View.GONE);
        }
        safeDestroy(mAd);
        mAd = null;
    }

    private void load() {
        // Loading is gated by mVisible, so a refresh that fires after hide does nothing.
        if (mDestroyed || !mVisible || mLoading) return;
        if (mActivity == null || mActivity.isFinishing()) return;
        // SDK not ready: poll again after RETRY_INTERVAL without notifying the listener.
        if (!AdSdkInit.isReady()) {
            mHandler.removeCallbacks(mRefreshTask);
            mHandler.postDelayed(mRefreshTask, RETRY_INTERVAL);
            return;
        }
        mLoading = true;
        try {
            // 兜底最小宽高 200x120
            float expectedW = Math.max(200f, mW);
            // The slot size is in dp; e.g. a 150 x 300 box requests 200 x 300, while the holder
            // keeps its 150 dp width.
            float expectedH = Math.max(120f, mH);
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId("YOUR_FEED_CODE_ID")
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(expectedW, expectedH)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();
            TTAdSdk.getAdManager().createAdNative(mActivity).loadNativeExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.w(TAG, "feed onError " + code + " " + message);
                    mLoading = false;
                    notifyLoad(false);
                    scheduleRetry();
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // Only the first ad is used; no ads counts as a failure, is reported and
                    // retried.
                    if (ads == null || ads.isEmpty()) {
                        mLoading = false;
                        notifyLoad(false);
                        scheduleRetry();
                        return;
                    }
                    TTNativeExpressAd ad = ads.get(0);
                    try {
                        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {}

                            @Override
                            public void onAdShow(View view, int type) {}

                            @Override
                            public void onRenderFail(View view, String msg, int code) {
                                Log.w(TAG, "feed onRenderFail " + code + " " + msg);
                                mLoading = false;
                                // The failed ad never reached mAd, so the ad already shown, if
                                // any, stays in place.
                                safeDestroy(ad);
                                notifyLoad(false);
                                scheduleRetry();
                            }

                            @Override
                            public void onRenderSuccess(View view, float width, float height) {
                                Log.i(TAG, "feed onRenderSuccess " + width + "x" + height);
                                mLoading = false;
                                // After destroy() the holder is null, and after hide() nothing is
                                // visible; the rendered ad is then released rather than attached,
                                // so the next showAt() loads anew.
                                if (mDestroyed || mHolder == null || !mVisible) { safeDestroy(ad); return; }
                                try {
                                    // The holder keeps only the newest ad view; a view with
                                    // another parent is detached first because addView rejects a
                                    // child that already has a parent.
                                    mHolder.removeAllViews();
                                    if (view != null) {
                                        if (view.getParent() != null) {
                                            ((ViewGroup) view.getParent()).removeView(view);
                                        }
                                        mHolder.addView(view);
                                    }
                                } catch (Throwable t) {
                                    Log.e(TAG, "feed 贴图异常 " + t);
                                }
                                // The previous ad is destroyed only after the new view is
                                // attached; mAd then owns the new ad until hide, destroy or the
                                // next successful render.
                                if (mAd != null && mAd != ad) {
                                    safeDestroy(mAd);
                                }
                                mAd = ad;
                                // The listener hears success before the refresh is scheduled, even
                                // when attaching the view threw above.
                                notifyLoad(true);
                                scheduleNext();
                            }
                        });
                        // 4：下载类广告
                        if (ad.getInteractionType() == 4) {
                            ad.setDownloadListener(new SimpleDownloadListener());
                        }
                        ad.render();
                    } catch (Throwable t) {
                        Log.e(TAG, "feed 处理异常 " + t);
                        mLoading = false;
                        safeDestroy(ad);
                        notifyLoad(false);
                        scheduleRetry();
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "feed load 异常 " + t);
            mLoading = false;
            notifyLoad(false);
            scheduleRetry();
        }
    }

    private void notifyLoad(boolean hasContent) {
        if (mListener != null) {
            // A throwing listener is ignored so it cannot skip the retry or refresh scheduled
            // after it.
            try { mListener.onLoadState(hasContent); } catch (Throwable ignored) {}
        }
    }

    private void scheduleNext() {
        mHandler.removeCallbacks(mRefreshTask);
        // Only a live, visible manager reschedules; hide ends the refresh cycle until the next
        // showAt.
        if (!mDestroyed && mVisible) {
            mHandler.postDelayed(mRefreshTask, REFRESH_INTERVAL);
        }
    }

    private void scheduleRetry() {
        mHandler.removeCallbacks(mRefreshTask);
        if (!mDestroyed && mVisible) {
            mHandler.postDelayed(mRefreshTask, RETRY_INTERVAL);
        }
    }

    private void safeDestroy(TTNativeExpressAd ad) {
        if (ad != null) {
            try { ad.destroy(); } catch (Throwable ignored) {}
        }
    }

    public void destroy() {
        mDestroyed = true;
        mVisible = false;
        // Drops any pending refresh or retry; a request still in flight finds mDestroyed set and
        // releases its ad when it completes.
        mHandler.removeCallbacksAndMessages(null);
        if (mHolder != null) {
            mHolder.removeAllViews();
            // The holder is detached from the root and dropped; nothing recreates it, because
            // mDestroyed stays set and showAt returns early.
            if (mHolder.getParent() != null) {
                ((ViewGroup) mHolder.getParent()).removeView(mHolder);
            }
            mHolder = null;
        }
        safeDestroy(mAd);
        mAd = null;
    }
}
