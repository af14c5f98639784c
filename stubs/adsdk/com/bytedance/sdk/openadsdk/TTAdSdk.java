/*
 * Stand-in for the ad SDK's entry point. The real SDK is served by no registry here, and an ad
 * service is not rebuilt: start succeeds once init was called, and each load answers on the main
 * looper with one placeholder ad. Only a test's own call to setNextLoads/setNextPlay changes that.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    static final int LOAD_TIMEOUT = 4011;

    private static TTAdConfig sConfig;
    private static boolean sStarted;
    private static int sLoadsLeft;
    private static long sLoadDelay;
    private static int sLoadError;
    private static String sLoadErrorMsg;
    static boolean sSkipNextPlay;
    static boolean sErrorNextPlay;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static void start(final Callback callback) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (sConfig == null) {
                    callback.fail(4000, "init was not called");
                    return;
                }
                sStarted = true;
                callback.success();
            }
        });
    }

    public static boolean isSdkReady() {
        return sStarted;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    /** Test control: the next {@code count} loads answer after delayMs, with errorCode unless it is 0. */
    public static void setNextLoads(int count, long delayMs, int errorCode, String errorMsg) {
        sLoadsLeft = count;
        sLoadDelay = delayMs;
        sLoadError = errorCode;
        sLoadErrorMsg = errorMsg;
    }

    /** Test control: the next reward ad shown is skipped, or its video fails. */
    public static void setNextPlay(boolean skip, boolean videoError) {
        sSkipNextPlay = skip;
        sErrorNextPlay = videoError;
    }

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Answers one load: the error when one is set for it, else the ad; a load that would take
     * longer than timeoutMs fails with LOAD_TIMEOUT when that time is up.
     */
    static void answer(final Runnable withAd, final ErrorAnswer withError, long timeoutMs) {
        final boolean set = sLoadsLeft > 0;
        if (set) sLoadsLeft--;
        final long delay = set ? sLoadDelay : 0;
        final int error = delay > timeoutMs ? LOAD_TIMEOUT : set ? sLoadError : 0;
        final String msg = error == LOAD_TIMEOUT ? "load timeout" : sLoadErrorMsg;
        main().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (error != 0) withError.answer(error, msg);
                else withAd.run();
            }
        }, Math.min(delay, timeoutMs));
    }

    interface ErrorAnswer {
        void answer(int code, String msg);
    }

    public static final class TTAdManager {
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative(context);
        }
    }
}
