/*
 * Runs as a foreground service that keeps a WebSocket open to the push server, identifies the
 * worker by the uid stored in shared preferences, and announces each "pay" message by speech, a
 * notification and the default notification sound. onCreate starts the asynchronous speech engine,
 * reads the uid, posts the foreground notification and then calls connectWs. Whenever no uid is
 * stored, the connection fails or it closes, connectWs and reconnect loop through 3-second delayed
 * posts on the main looper, rereading the uid before each try so a later login is picked up.
 * Setting destroyed in onDestroy ends that loop.
 */
package cn.soltadex.sjz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.net.URI;
import java.util.Locale;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * 收款语音播报服务
 * 
 * 通过 WebSocket 接收收款通知并 TTS 播报
 * 连接后发 {"type":"auth","wid":N} 认证
 */
public class PaymentNotifyService extends Service {

    private static final String TAG = "PayNotify";
    /** 推送服务地址（设置 sjz.ws_url 可改指其他服务器） */
    private static final String WS_URL = System.getProperty("sjz.ws_url", "ws://203.0.113.10:8282");
    private static final int NOTIFY_ID = 1001;
    private static final String CHANNEL_ID = "payment_notify";

    /**
     * Replaced on every connect attempt, so onDestroy closes only the most recent client.
     */
    private WebSocketClient wsClient;
    private TextToSpeech tts;
    /**
     * Stays false until the asynchronous onInit reports success with Chinese supported; payments
     * arriving earlier still get a notification and sound but are not spoken.
     */
    private boolean ttsReady = false;
    /**
     * Worker uid from preferences, 0 when none is stored; 0 or below means not logged in and only
     * retries are scheduled.
     */
    private int wid = 0;
    /** 服务已销毁：关闭连接引起的 onClose 和未执行的重连都不再连接 */
    private volatile boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service创建");

        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.CHINESE);
                    // setLanguage returns a status rather than throwing, so missing or unsupported
                    // Chinese data is caught here and keeps speech off.
                    ttsReady = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
                    Log.d(TAG, "TTS初始化完成: " + ttsReady);
                }
            }
        });

        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        wid = sp.getInt(Constants.KEY_UID, 0);
        Log.d(TAG, "当前师傅wid=" + wid);

        startForegroundNotify();
        connectWs();
    }

    private void startForegroundNotify() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; on older systems the channel id is passed but not
        // created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "收款通知",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("收款语音播报服务");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        startForeground(NOTIFY_ID, new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("乐修师傅端")
                .setContentText("收款提醒已开启")
                .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build());
    }

    private void connectWs() {
        // Stops both the delayed retries and the reconnects triggered by onClose once the service
        // is gone.
        if (destroyed) return;
        // Without a uid the server could not be authenticated, so it waits 3 seconds and lets
        // reconnect reread the preferences.
        if (wid <= 0) {
            Log.w(TAG, "未登录，3秒后重试");
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() { reconnect(); }
            }, 3000);
            return;
        }

        try {
            URI uri = new URI(WS_URL);
            wsClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.d(TAG, "WebSocket已连接");
                    // 发送认证
                    try {
                        JSONObject auth = new JSONObject();
                        auth.put("type", "auth");
                        // The server learns which worker's payments to push from this id, sent as
                        // {"type":"auth","wid":N} right after opening.
                        auth.put("wid", wid);
                        wsClient.send(auth.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "发送认证失败", e);
                    }
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "收到: " + message);
                    handleMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.w(TAG, "连接关闭: " + code + " " + reason);
                    // 调用服务自身的延迟重连，而非 WebSocketClient.reconnect()
                    PaymentNotifyService.this.reconnect();
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "WebSocket错误", ex);
                }
            };
            wsClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "连接失败", e);
            reconnect();
        }
    }

    private void reconnect() {
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        // Rereads the uid so that logging in or switching accounts takes effect on the next
        // connect.
        wid = sp.getInt(Constants.KEY_UID, 0);

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                Log.d(TAG, "重连WebSocket...");
                connectWs();
            }
        }, 3000);
    }

    private void handleMessage(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            // Only type "pay" is acted on; other types and unparsable text are logged and dropped,
            // and missing amount or orderid default to 0.
            String type = json.optString("type");

            if ("pay".equals(type)) {
                double amount = json.optDouble("amount", 0);
                int orderid = json.optInt("orderid", 0);
                speakPayment(amount);
                showPaymentNotify(amount, orderid);
                playRingtone();
            }
        } catch (Exception e) {
            Log.e(TAG, "消息解析失败: " + raw, e);
        }
    }

    private void speakPayment(double amount) {
        // Works in tenths of a yuan with rounding: 12.35 gives round(123.5)=124, so 12 yuan 4
        // jiao; 12.04 gives 120, so only "12元" is spoken.
        long totalJiao = Math.round(amount * 10);
        int yuan = (int) (totalJiao / 10);
        int jiao = (int) (totalJiao % 10);

        String text;
        if (jiao > 0) {
            text = "乐修收款，" + yuan + "元" + jiao + "角";
        } else {
            text = "乐修收款，" + yuan + "元";
        }

        Log.d(TAG, "播报: " + text);
        if (ttsReady && tts != null) {
            // QUEUE_FLUSH drops any announcement still being spoken, so rapid payments interrupt
            // each other; the timestamp makes each utterance id distinct.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pay_" + System.currentTimeMillis());
        }
    }

    private void showPaymentNotify(double amount, int orderid) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The order id is the notification id, so a repeat message for the same order replaces its
        // notification instead of adding one.
        nm.notify(orderid, new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("乐修收款 " + amount + " 元")
                .setContentText("订单#" + orderid + " 已到账")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .build());
    }

    private void playRingtone() {
        try {
            // getRingtone may return null; that and any playback error are caught and only logged.
            android.media.Ringtone ring = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            ring.play();
        } catch (Exception e) {
            Log.e(TAG, "铃声播放失败", e);
        }
    }

    @Override
    public void onDestroy() {
        // Set before closing so the onClose caused by this close does not open a new connection.
        destroyed = true;
        if (wsClient != null) { try { wsClient.close(); } catch (Exception ignored) {} }
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
