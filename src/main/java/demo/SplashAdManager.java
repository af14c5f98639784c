/*
 * Shows a splash ad in a container and calls Callback.onFinish when the splash flow ends, whether
 * the ad closes, loading or rendering fails, an exception is thrown or the timeout fires. load
 * arms a 3 s timeout on the main-looper Handler, checks that the SDK is ready, builds an AdSlot
 * sized to the screen and starts the load. The load-success callback cancels the timeout and shows
 * the ad, and the render-success callback attaches the close listener. Every end path goes through
 * finish, which mFinished guards so that cleanup and onFinish run once, while mDestroyed, set by
 * destroy, keeps late callbacks from showing the ad.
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
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

/**
 * 开屏广告管理器（聚合接入）。
 */
public class SplashAdManager {

    private static final String TAG = "SplashAdManager";

    /** 开屏最长等待，超时直接放行。 */
    private static final long LOAD_TIMEOUT = 3000;

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private CSJSplashAd mAd;
    private boolean mFinished = false;     // 结束动作已执行则置 true，后续调用忽略
    /**
     * Set only in onSplashLoadSuccess just before showing; the timeout task reads it to decide
     * whether to finish.
     */
    private boolean mLoaded = false;       // 是否已进入展示（用于判定是否被超时强制放行）
    private boolean mDestroyed = false;    // 页面已销毁：异步回调不再展示

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Load success also removes this task, and the flag covers the case where the task was
            // already about to run.
            if (!mLoaded) {
                // 超时内广告仍未展示 → 直接放行
                Log.w(TAG, "开屏加载超时，直接放行");
                finish();
            }
        }
    };

    /**
     * 开屏流程结束的回调。
     */
    public interface Callback {
        void onFinish();
    }

    public SplashAdManager(Activity activity, ViewGroup container, Callback callback) {
        mActivity = activity;
        mContainer = container;
        mCallback = callback;
    }

    /** 启动开屏加载。发起前先挂超时兜底。 */
    public void load() {
        // Even with no page to show on, finish is still called, so the caller gets onFinish and
        // can continue.
        if (mActivity == null || mActivity.isFinishing()) {
            finish();
            return;
        }
        // Posted before the readiness check; when the SDK is not ready, finish removes it again
        // straight away.
        mHandler.postDelayed(mTimeoutTask, LOAD_TIMEOUT);

        if (!AdSdkInit.isReady()) {
            Log.w(TAG, "SDK 未就绪，跳开屏");
            finish();
            return;
        }

        try {
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            // Express size is given in dp and image size in px, e.g. 1080 px wide at density 3.0 →
            // 360 dp.
            float dpWidth = dm.widthPixels / dm.density;
            float dpHeight = dm.heightPixels / dm.density;

            AdSlot slot = new AdSlot.Builder()
                    .setCodeId("YOUR_SPLASH_CODE_ID")
                    .setExpressViewAcceptedSize(dpWidth, dpHeight)
                    .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();

            TTAdSdk.getAdManager().createAdNative(mActivity).loadSplashAd(
                    slot,
                    new TTAdNative.CSJSplashAdListener() {

                        @Override
                        public void onSplashLoadSuccess(CSJSplashAd ad) {
                            Log.i(TAG, "onSplashLoadSuccess");
                            // After destroy, or once the flow has finished (e.g. timed out), a late
                            // success only finishes and the ad is not shown; after a finish it is
                            // also released, since no close will come to release it.
                            if (mFinished && ad != null) { mAd = ad; destroyAd(); }
                            if (mDestroyed || mFinished || ad == null) { finish(); return; }
                            mAd = ad;
                            mLoaded = true;
                            // After this, the 3 s limit no longer applies to an ad that is
                            // showing; the flow then ends on close or render failure.
                            mHandler.removeCallbacks(mTimeoutTask);
                            try {
                                mAd.showSplashView(mContainer);
                            } catch (Throwable t) {
                                Log.e(TAG, "showSplashView 异常 " + t);
                                finish();
                            }
                        }

                        @Override
                        public void onSplashLoadFail(CSJAdError error) {
                            Log.w(TAG, "onSplashLoadFail "
                                    + (error != null ? error.getCode() + " " + error.getMsg() : ""));
                            finish();
                        }

                        @Override
                        public void onSplashRenderSuccess(CSJSplashAd ad) {
                            Log.i(TAG, "onSplashRenderSuccess");
                            // A render that arrives after destroy or after the flow finished only
                            // finishes.
                            if (mDestroyed || mFinished) { finish(); return; }
                            // A null ad from render keeps the one stored at load success; if
                            // neither exists the flow ends.
                            if (ad != null) mAd = ad;
                            if (mAd == null) { finish(); return; }
                            try {
                                // The close listener is what ends the flow normally after the ad
                                // has been shown.
                                mAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                                    @Override
                                    public void onSplashAdShow(CSJSplashAd ad) {
                                        Log.i(TAG, "onSplashAdShow");
                                    }

                                    @Override
                                    public void onSplashAdClick(CSJSplashAd ad) {
                                        Log.i(TAG, "onSplashAdClick");
                                    }

                                    @Override
                                    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                                        Log.i(TAG, "onSplashAdClose closeType=" + closeType);
                                        finish();
                                    }
                                });
                            } catch (Throwable t) {
                                Log.e(TAG, "setSplashAdListener 异常 " + t);
                                finish();
                                return;
                            }
                            try {
                                // A download listener is set only for interaction type 4; a
                                // failure here is ignored and does not end the flow.
                                if (mAd.getInteractionType() == 4) {
                                    mAd.setDownloadListener(new SimpleDownloadListener());
                                }
                            } catch (Throwable ignore) { }
                        }

                        @Override
                        public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                            Log.w(TAG, "onSplashRenderFail "
                                    + (error != null ? error.getCode() + " " + error.getMsg() : ""));
                            finish();
                        }
                    },
                    3500);
        } catch (Throwable t) {
            Log.e(TAG, "loadSplashAd 异常 " + Log.getStackTraceString(t));
            finish();
        }
    }

    /**
     * 结束开屏流程：保证回调只执行一次。
     * 所有结束路径（加载失败、渲染失败、广告关闭、超时等）都汇聚到这里。
     */
    private void finish() {
        if (mFinished) return;   // 只执行一次
        mFinished = true;
        mHandler.removeCallbacks(mTimeoutTask);
        // With a null token this removes every callback and message on this handler, the timeout
        // included.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (mContainer != null) {
                // The container is emptied and hidden so the page under the splash becomes
                // visible.
                mContainer.removeAllViews();
                mContainer.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) { }
        // The ad is released before onFinish, so the caller never runs while the ad is still held.
        destroyAd();
        if (mCallback != null) mCallback.onFinish();
    }

    private void destroyAd() {
        try {
            if (mAd != null && mAd.getMediationManager() != null) {
                mAd.getMediationManager().destroy();
            }
        } catch (Throwable ignore) { }
        mAd = null;
    }

    /** 页面销毁时调用，避免异步回调打到已销毁的 Activity。 */
    public void destroy() {
        // destroy neither sets mFinished nor calls onFinish; a callback arriving later sees
        // mDestroyed, goes through finish and so still calls onFinish.
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        destroyAd();
    }
}
