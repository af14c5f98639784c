/*
 * Starts the TTAdSdk library at most once per process and records whether it finished starting, so
 * the ad managers can check readiness before each load. init builds a config with mediation
 * enabled, initialises the SDK with it, then calls start, whose callback sets the shared ready
 * flag. isReady combines that flag with the SDK's own live check.
 */
package demo;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 穿山甲Android广告SDK初始化
 */
public final class AdSdkInit {

    private static final String TAG = "AdSdkInit";
    private static volatile boolean sReady = false;
    private static volatile boolean sInitCalled = false;

    private AdSdkInit() {

    }

    public static void init(Context context) {
        if (sInitCalled) {
            Log.i(TAG, "已初始化过，跳过");
            return;
        }
        // Set before the try, so any later call is skipped even when this first attempt threw or
        // start later reports failure.
        sInitCalled = true;
        try {
            TTAdConfig config = new TTAdConfig.Builder()
                    // 替换为平台分配的正式 appId
                    .appId("YOUR_APP_ID")
                    .appName("巧匠师傅端")
                    // 开启聚合
                    .useMediation(true)
                    .debug(false)
                    .build();
            TTAdSdk.init(context.getApplicationContext(), config);
            Log.i(TAG, "TTAdSdk.init 完成，开始 start");

            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    sReady = true;
                    Log.i(TAG, "TTAdSdk.start success, isSdkReady=" + safeIsReady());
                }

                @Override
                public void fail(int code, String msg) {
                    sReady = false;
                    Log.e(TAG, "TTAdSdk.start fail code=" + code + " msg=" + msg);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "广告SDK初始化异常: " + Log.getStackTraceString(t));
        }
    }

    public static boolean isReady() {
        // Both must hold: readiness needs the start success callback and a true answer from the
        // SDK at the moment of the call.
        return sReady && safeIsReady();
    }

    public static boolean isInitCalled() {
        return sInitCalled;
    }

    /**
     * Any Throwable from the SDK query is treated as not ready instead of reaching the caller.
     */
    private static boolean safeIsReady() {
        try {
            return TTAdSdk.isSdkReady();
        } catch (Throwable e) {
            return false;
        }
    }
}
