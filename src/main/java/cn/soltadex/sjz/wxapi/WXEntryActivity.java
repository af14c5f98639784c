/*
 * Receives results of WeChat SDK calls: onCreate registers the app id and passes the launching
 * intent to handleIntent, which calls back onReq or onResp on this activity; onNewIntent does the
 * same for later intents. Share results just close the screen. A successful login with a non-empty
 * auth code hands the code to MainActivity as the "wx_code" extra, a user cancel closes silently,
 * and any other error shows a toast with its code.
 */
package cn.soltadex.sjz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.soltadex.sjz.Constants;
import cn.soltadex.sjz.MainActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权回调 Activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID, false);
        api.registerApp(Constants.WECHAT_APP_ID);
        // 关键：解析回调 Intent，否则 onResp 不会被调用
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            Log.e(TAG, "handleIntent 失败", e);
            // No callback will arrive after a failed parse, so the otherwise empty screen is
            // closed here.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent just delivered.
        setIntent(intent);
        try {
            api.handleIntent(intent, this);
        } catch (Exception e) {
            Log.e(TAG, "onNewIntent handleIntent 失败", e);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 分享消息的回调直接关闭
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            finish();
            return;
        }

        int errCode = resp.errCode;
        String code = "";
        try {
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp auth = (SendAuth.Resp) resp;
                // A null code is treated as empty, which the check below treats as failure.
                code = auth.code != null ? auth.code : "";
            }
        } catch (Exception e) {
            Log.e(TAG, "解析授权结果失败", e);
        }
        // Logs only whether a code arrived, not the code itself.
        Log.d(TAG, "微信回调 errCode=" + errCode + " code=" + (code.length() > 0 ? "YES" : "NO"));

        if (errCode == BaseResp.ErrCode.ERR_OK && code.length() > 0) {
            // 成功：带 code 回到 MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("wx_code", code);
            // CLEAR_TOP returns to an existing MainActivity instance, removing activities above
            // it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
            Toast.makeText(this, "微信登录失败(" + errCode + ")", Toast.LENGTH_SHORT).show();
        }
        // Every non-share result ends here, so this screen never stays open.
        finish();
    }
}
