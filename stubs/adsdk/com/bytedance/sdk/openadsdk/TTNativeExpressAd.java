/* Stand-in for the ad SDK's template ad, banner or feed (see TTAdSdk): renders a placeholder. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public final class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }


    private final Context context;
    private final AdSlot slot;
    private final int color;
    private ExpressAdInteractionListener listener;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot, int color) {
        this.context = context;
        this.slot = slot;
        this.color = color;
    }

    /** The placeholder does not rotate creatives: accepted and ignored. */
    public void setSlideIntervalTime(int intervalMs) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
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

    public void render() {
        TTAdSdk.main().post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                float density = context.getResources().getDisplayMetrics().density;
                View view = TTAdNative.placeholder(context, color);
                view.setMinimumWidth((int) (slot.expressWidthDp * density));
                view.setMinimumHeight((int) (slot.expressHeightDp * density));
                listener.onRenderSuccess(view, slot.expressWidthDp, slot.expressHeightDp);
                listener.onAdShow(view, TTAdNative.INTERACTION_LANDING_PAGE);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
