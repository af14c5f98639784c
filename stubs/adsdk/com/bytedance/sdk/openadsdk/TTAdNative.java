/*
 * Stand-in for the ad SDK's loader (see TTAdSdk): each load answers on the main looper with one
 * placeholder ad, a solid colour with the word 广告, or with the error a test set.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public final class TTAdNative {

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    /** Every placeholder is a plain landing-page ad, not a download ad. */
    static final int INTERACTION_LANDING_PAGE = 3;
    static final int BANNER_COLOR = 0xFF1565C0;
    static final int FEED_COLOR = 0xFF00897B;
    static final int SPLASH_COLOR = 0xFFEF6C00;
    static final int REWARD_COLOR = 0xFF6A1B9A;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, BANNER_COLOR);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, FEED_COLOR);
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener listener, final int color) {
        TTAdSdk.answer(new Runnable() {
            @Override
            public void run() {
                listener.onNativeExpressAdLoad(Collections.singletonList(
                        new TTNativeExpressAd(context, slot, color)));
            }
        }, listener::onError, Long.MAX_VALUE);
    }

    public void loadSplashAd(AdSlot slot, final CSJSplashAdListener listener, int timeoutMs) {
        TTAdSdk.answer(new Runnable() {
            @Override
            public void run() {
                // Render success follows load success at once, and onSplashRenderFail is never
                // called, unlike the real SDK, whose render step comes after loading and can fail.
                CSJSplashAd ad = new CSJSplashAd(context);
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            }
        }, (code, msg) -> listener.onSplashLoadFail(new CSJAdError(code, msg)), timeoutMs);
    }

    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        TTAdSdk.answer(new Runnable() {
            @Override
            public void run() {
                // Load and both cached callbacks fire together with nothing downloaded; the real
                // SDK calls onRewardVideoCached only once the video has been fetched.
                TTRewardVideoAd ad = new TTRewardVideoAd(context);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        }, listener::onError, Long.MAX_VALUE);
    }

    /** The placeholder an ad shows: a solid colour with the word 广告. */
    static TextView placeholder(Context context, int color) {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        return view;
    }
}
