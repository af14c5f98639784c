/*
 * Runs one rewarded-video request at a time for a caller and reports the result through Callback.
 * load resets the per-request state and calls doLoad, which waits for AdSdkInit in 300 ms steps,
 * builds an AdSlot and starts the SDK load. The load listener retries one error code with growing
 * delays, and once the ad is cached it attaches the interaction listener and shows the ad. The
 * interaction callbacks record the reward, ecpm and video error, and the close, skip and error
 * paths lead into settle, while abort reports failures that happen before or during showing. mBusy
 * blocks new requests until settle, abort or destroy clears it, and all timers run on one
 * main-looper Handler.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

/**
 * 激励视频管理器（聚合接入）。
 */
public final class RewardAdManager {

    private static final String TAG = "RewardAdManager";

    /**
     * mConfigRetry indexes CONFIG_RETRY_DELAY and stays below CONFIG_RETRY_MAX, so the array needs
     * at least CONFIG_RETRY_MAX entries; the retries wait 3 s, then 6 s, then 10 s.
     */
    private static final int CONFIG_RETRY_MAX = 3;
    private static final long[] CONFIG_RETRY_DELAY = {3000, 6000, 10000};
    /**
     * Each readiness poll waits 300 ms, so up to 15 polls means about 4.5 s of waiting before
     * doLoad aborts.
     */
    private static final int SDK_READY_MAX = 15;

    /** 激励结果回调。 */
    public interface Callback {
        void onSuccess(String ecpm);
        void onFail(String reason);
    }

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Callback mCallback;
    /**
     * Set by load and cleared by settle, abort and destroy; load refuses new requests while it is
     * true.
     */
    private volatile boolean mBusy = false;

    private TTRewardVideoAd mAd;
    private TTAdNative.RewardVideoAdListener mLoadListener;
    private Runnable mCloseCheck;

    private volatile boolean mRewarded = false;
    private volatile boolean mVideoError = false;
    /**
     * Lets settle run at most once per request, so onAdClose and a pending close check can't both
     * report.
     */
    private volatile boolean mCloseHandled = false;
    /**
     * Stays empty unless onRewardArrived reads a non-empty ecpm; onSuccess receives this value.
     */
    private String mEcpm = "";

    private String mUserId = "";
    private int mReadyRetry = 0;
    private int mConfigRetry = 0;

    public RewardAdManager(Activity activity) {
        mActivity = activity;
    }

    /** 请求一次激励。已有流程在跑时返回 false 并忽略。 */
    public boolean load(String userId, Callback callback) {
        if (mBusy) {
            Log.w(TAG, "激励流程忙，忽略新请求");
            return false;
        }
        mBusy = true;
        mCallback = callback;
        mUserId = userId == null ? "" : userId;
        mRewarded = false;
        mVideoError = false;
        mCloseHandled = false;
        mEcpm = "";
        mReadyRetry = 0;
        mConfigRetry = 0;
        // A close check still pending from the previous request would see mCloseHandled reset to
        // false and settle this new request, so it is cancelled here.
        if (mCloseCheck != null) mHandler.removeCallbacks(mCloseCheck);

        Log.i(TAG, "请求激励 user=" + mUserId + " ready=" + AdSdkInit.isReady());
        doLoad();
        return true;
    }

    private void doLoad() {
        // doLoad also runs from delayed retries, so the page may have closed since the previous
        // attempt.
        if (mActivity == null || mActivity.isFinishing()) {
            abort("页面已关闭");
            return;
        }
        if (!AdSdkInit.isReady()) {
            // mReadyRetry goes 0..14 → 15 reposts; on the 16th check (value 15) the condition
            // fails and the request aborts.
            if (mReadyRetry++ < SDK_READY_MAX) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() { doLoad(); }
                }, 300);
            } else {
                abort("广告SDK未初始化完成");
            }
            return;
        }
        try {
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId("YOUR_REWARD_CODE_ID")
                    .setUserID(mUserId)
                    .setOrientation(1)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();
            // Each attempt, including retries, builds a fresh TTAdNative and a fresh listener
            // through initLoadListener.
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(mActivity);
            initLoadListener();
            adNative.loadRewardVideoAd(slot, mLoadListener);
            Log.i(TAG, "已调用 loadRewardVideoAd");
        } catch (Throwable t) {
            Log.e(TAG, "loadRewardAd 异常 " + Log.getStackTraceString(t));
            abort("广告加载异常");
        }
    }

    private void initLoadListener() {
        mLoadListener = new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "激励 onError code=" + code + " " + message);
                // 840040 时按递增延迟重试，最多 CONFIG_RETRY_MAX 次
                if (code == 840040 && mConfigRetry < CONFIG_RETRY_MAX) {
                    // The delay is read before the increment: the first error uses index 0 (3000
                    // ms). After three retries mConfigRetry is 3, so a fourth error of this code
                    // falls through to abort.
                    long delay = CONFIG_RETRY_DELAY[mConfigRetry];
                    mConfigRetry++;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() { doLoad(); }
                    }, delay);
                    return;
                }
                abort("广告加载失败(" + code + ")");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "onRewardVideoAdLoad");
                // Only the cached callback below shows the ad; this one just keeps the reference.
                mAd = rewardVideoAd;
            }

            @Override
            public void onRewardVideoCached() {
                Log.i(TAG, "onRewardVideoCached(无参)");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "onRewardVideoCached，开始展示");
                mAd = rewardVideoAd;
                if (mAd == null) {
                    abort("广告对象为空");
                    return;
                }
                // Attached before showRewardVideoAd so that every interaction callback of this
                // showing reaches the listener.
                mAd.setRewardAdInteractionListener(mInteractionListener);
                // A download listener is set only when the interaction type is 4.
                if (mAd.getInteractionType() == 4) {
                    mAd.setDownloadListener(new SimpleDownloadListener());
                }
                try {
                    mAd.showRewardVideoAd(mActivity);
                } catch (Throwable t) {
                    Log.e(TAG, "show 异常 " + t);
                    abort("广告展示异常");
                }
            }
        };
    }

    private final TTRewardVideoAd.RewardAdInteractionListener mInteractionListener =
            new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override public void onAdShow() { }
                @Override public void onAdVideoBarClick() { }

                @Override
                public void onRewardVerify(boolean valid, int rewardAmount, String rewardName,
                                           int code, String msg) {
                    // 聚合下奖励在 onRewardArrived 返回，此处仅打日志
                    Log.i(TAG, "onRewardVerify(聚合不走此回调)");
                }

                @Override
                public void onRewardArrived(boolean isValid, int rewardType, Bundle extra) {
                    Log.i(TAG, "onRewardArrived isValid=" + isValid + " type=" + rewardType);
                    if (!isValid) return;
                    // The flag is set before the ecpm lookup, so the reward still counts if that
                    // lookup throws.
                    mRewarded = true;
                    try {
                        // 拉取本次展示的 ecpm
                        if (mAd != null && mAd.getMediationManager() != null
                                && mAd.getMediationManager().getShowEcpm() != null) {
                            String e = mAd.getMediationManager().getShowEcpm().getEcpm();
                            if (!TextUtils.isEmpty(e)) mEcpm = e;
                        }
                    } catch (Throwable ignore) { }
                }

                @Override
                public void onVideoComplete() { }

                @Override
                public void onVideoError() {
                    Log.i(TAG, "onVideoError rewarded=" + mRewarded);
                    // 已获奖励时不记为播放出错
                    if (!mRewarded) mVideoError = true;
                    // Skip and error don't settle at once; the delayed check leaves time for a
                    // late onRewardArrived.
                    postCloseCheck();
                }

                @Override
                public void onSkippedVideo() {
                    Log.i(TAG, "onSkippedVideo rewarded=" + mRewarded);
                    postCloseCheck();
                }

                @Override
                public void onAdClose() {
                    Log.i(TAG, "onAdClose");
                    handleClose();
                }
            };

    /** 延迟 500ms 再结算，留时间给奖励回调到达。 */
    private void postCloseCheck() {
        // Replaces any pending check, so only the latest scheduled one can settle.
        if (mCloseCheck != null) mHandler.removeCallbacks(mCloseCheck);
        mCloseCheck = new Runnable() {
            @Override
            public void run() {
                if (!mCloseHandled) settle();
            }
        };
        mHandler.postDelayed(mCloseCheck, 500);
    }

    private void handleClose() {
        if (mCloseHandled) return;
        // A rewarded close settles at once; otherwise it waits 500 ms in case onRewardArrived
        // arrives after onAdClose.
        if (mRewarded) {
            settle();
        } else {
            if (mCloseCheck != null) mHandler.removeCallbacks(mCloseCheck);
            mCloseCheck = new Runnable() {
                @Override
                public void run() {
                    if (!mCloseHandled) settle();
                }
            };
            mHandler.postDelayed(mCloseCheck, 500);
        }
    }

    private void settle() {
        if (mCloseHandled) return;
        // Set first, so pending checks and later close callbacks return without reporting again.
        mCloseHandled = true;
        if (mCloseCheck != null) { mHandler.removeCallbacks(mCloseCheck); }
        // Values are copied before the callback because a callback that calls load again would
        // reset these fields.
        boolean rewarded = mRewarded;
        boolean videoError = mVideoError;
        String ecpm = mEcpm;
        destroyAd();
        // Cleared before the callback, so the callback can start the next request right away.
        mBusy = false;
        Callback cb = mCallback;
        if (cb == null) return;
        if (rewarded) {
            cb.onSuccess(ecpm);
        } else {
            cb.onFail(videoError ? "广告播放出错" : "未完整观看激励视频");
        }
    }

    /**
     * Ends the request with a failure reason; it does not touch mCloseHandled, which only settle
     * and load change.
     */
    private void abort(String reason) {
        destroyAd();
        mBusy = false;
        Callback cb = mCallback;
        if (cb != null) cb.onFail(reason);
    }

    private void destroyAd() {
        try {
            // Release goes through the mediation manager; exceptions are ignored and mAd is nulled
            // either way.
            if (mAd != null && mAd.getMediationManager() != null) {
                mAd.getMediationManager().destroy();
            }
        } catch (Throwable ignore) { }
        mAd = null;
    }

    /** 页面销毁时调用。 */
    public void destroy() {
        if (mCloseCheck != null) mHandler.removeCallbacks(mCloseCheck);
        // Clears every runnable posted on this handler, including readiness polls and retry
        // delays; with mCallback null, later SDK callbacks that reach abort or settle report
        // nothing.
        mHandler.removeCallbacksAndMessages(null);
        mBusy = false;
        destroyAd();
        mCallback = null;
    }
}
