/*
 * Stand-in for the ad SDK's reward video (see TTAdSdk): showing it lays a placeholder over the
 * activity and plays through its listener (shown, reward arrived, complete, closed), or is skipped
 * or fails when a test set that for it.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public final class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onRewardVerify(boolean valid, int rewardAmount, String rewardName, int code, String msg);

        void onRewardArrived(boolean isValid, int rewardType, Bundle extra);

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        void onAdClose();
    }

    static final long VIDEO_MS = 1500;
    /** What the placeholder earns per thousand shows. */
    static final String PLACEHOLDER_ECPM = "1.00";

    private final Context context;
    private final Handler handler = TTAdSdk.main();
    private final MediationManager mediation;
    private RewardAdInteractionListener listener;
    private View shown;

    TTRewardVideoAd(Context context) {
        this.context = context;
        mediation = new MediationManager(PLACEHOLDER_ECPM, new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                removeShown();
            }
        });
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public int getInteractionType() {
        return TTAdNative.INTERACTION_LANDING_PAGE;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showRewardVideoAd(Activity activity) {
        final boolean skip = TTAdSdk.sSkipNextPlay;
        final boolean videoError = TTAdSdk.sErrorNextPlay;
        TTAdSdk.setNextPlay(false, false);
        // This stub lays the ad over the given activity's content view, while the SDK plays a
        // reward video in an activity of its own.
        ViewGroup content = activity.findViewById(android.R.id.content);
        shown = TTAdNative.placeholder(context, TTAdNative.REWARD_COLOR);
        content.addView(shown, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoError) {
                    listener.onVideoError();
                } else if (skip) {
                    listener.onSkippedVideo();
                } else {
                    listener.onRewardArrived(true, 0, new Bundle());
                    listener.onVideoComplete();
                }
                removeShown();
                listener.onAdClose();
            }
        }, VIDEO_MS);
    }

    private void removeShown() {
        if (shown != null && shown.getParent() != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
        shown = null;
    }

    public MediationManager getMediationManager() {
        return mediation;
    }
}
