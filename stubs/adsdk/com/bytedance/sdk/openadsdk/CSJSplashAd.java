/*
 * Stand-in for the ad SDK's splash ad (see TTAdSdk): shows a placeholder in the container and
 * closes by itself after a short countdown.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public final class CSJSplashAd {

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    static final long COUNTDOWN_MS = 2000;
    static final int CLOSE_COUNTDOWN_OVER = 2;

    private final Context context;
    private final Handler handler = TTAdSdk.main();
    private final Runnable show;
    private final Runnable close;
    private final MediationManager mediation;
    private SplashAdListener listener;

    CSJSplashAd(Context context) {
        this.context = context;
        show = new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSplashAdShow(CSJSplashAd.this);
            }
        };
        close = new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSplashAdClose(CSJSplashAd.this, CLOSE_COUNTDOWN_OVER);
            }
        };
        mediation = new MediationManager("", new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(show);
                handler.removeCallbacks(close);
            }
        });
    }

    public void showSplashView(ViewGroup container) {
        container.removeAllViews();
        container.addView(TTAdNative.placeholder(context, TTAdNative.SPLASH_COLOR),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(show);
        handler.postDelayed(close, COUNTDOWN_MS);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public int getInteractionType() {
        return TTAdNative.INTERACTION_LANDING_PAGE;
    }

    /**
     * This stub drops the listener and never calls it, unlike the SDK, which reports a download
     * ad's app download through it.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public MediationManager getMediationManager() {
        return mediation;
    }
}
