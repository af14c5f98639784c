/*
 * Implements the ad SDK's app-download listener by writing one log line per download state under
 * the AdDownload tag, so a downloading ad can be followed in logcat with no other side effect.
 */
package demo;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;

/**
 * 下载类广告的下载状态监听：各状态只打日志
 */
public class SimpleDownloadListener implements TTAppDownloadListener {

    private static final String TAG = "AdDownload";

    @Override
    public void onIdle() {
        Log.i(TAG, "download onIdle");
    }

    @Override
    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
        Log.i(TAG, "download onDownloadActive " + currBytes + "/" + totalBytes + " " + appName);
    }

    @Override
    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
        Log.i(TAG, "download onDownloadPaused " + currBytes + "/" + totalBytes + " " + appName);
    }

    @Override
    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
        // Failures alone go out at warning level, so filtering the tag by warnings leaves only
        // failed downloads; progress lines show current/total bytes.
        Log.w(TAG, "download onDownloadFailed " + currBytes + "/" + totalBytes + " " + appName);
    }

    @Override
    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
        Log.i(TAG, "download onDownloadFinished " + fileName + " " + appName);
    }

    @Override
    public void onInstalled(String fileName, String appName) {
        Log.i(TAG, "download onInstalled " + fileName + " " + appName);
    }
}
