/*
 * Robolectric tests of login: phone and password against a local HTTP backend and its error
 * answers, launch with a stored login, the WeChat button, and the WeChat callback that goes
 * through WXEntryActivity back into MainActivity. A Backend is started before each test on a fixed
 * local port with the app's API key and stopped afterwards. Successful logins are checked through
 * the stored login preferences and assertEntered, which looks at the shown layout, the loaded URL,
 * the session cookie and the started service.
 */
package cn.soltadex.sjz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import cn.soltadex.sjz.wxapi.WXEntryActivity;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.Backend;
import standin.StandIns;

import static cn.soltadex.sjz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        freshProcess();
        backend = new Backend(StandIns.WORKERS, StandIns.HTTP_PORT, Constants.API_KEY);
    }

    @After
    public void stopBackend() {
        // The error test stops the backend itself and leaves the field null, so it is not stopped
        // twice.
        if (backend != null) backend.stop();
    }

    private static SharedPreferences login() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    }

    /** The work pages show with the session cookie, the city's entry URL and the payment service. */
    private static void assertEntered(MainActivity a, int cityid) {
        assertTrue(shown(a, R.id.content_layout));
        assertFalse(shown(a, R.id.login_layout));
        String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
        // The entry is the city's WORKER_ENTRY_URL followed by a _t parameter; the URL doubles as
        // the failure message.
        assertTrue(url, url.startsWith(String.format(Constants.WORKER_ENTRY_URL, cityid) + "&_t="));
        assertEquals("PHPSESSID=" + login().getString("sid", ""), CookieManager.getInstance().getCookie(Constants.BASE_URL));
        // Takes the next recorded service start off Robolectric's queue, so each call consumes one
        // start.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PaymentNotifyService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void phoneLoginStoresTheSessionAndEntersTheWorkPages() {
        MainActivity a = launch(new Intent()).get();
        assertTrue(shown(a, R.id.login_layout));
        phoneLogin(a, "13800000001", "pass1234", true);
        // The button is disabled while the request is out and enabled again once the answer is
        // handled.
        assertFalse(a.findViewById(R.id.login_btn).isEnabled());
        waitFor(() -> a.findViewById(R.id.login_btn).isEnabled());

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1001, login().getInt("uid", 0));
        assertEquals(24, login().getInt("cityid", 0));
        assertEquals("13800000001", login().getString("mobile", ""));
        assertEquals("wx_zhang", login().getString("openid", ""));
        assertFalse(login().getString("sid", "").isEmpty());
        assertEntered(a, 24);
    }

    @Test
    public void phoneLoginChecksTheFormBeforeSending() {
        MainActivity a = launch(new Intent()).get();
        // Each row is mobile, password, agreement (empty means unticked) and the expected toast;
        // e.g. 1380000000 has ten digits and fails the format check.
        String[][] cases = {
                {"13800000001", "pass1234", "", "请先阅读并勾选同意《用户协议》和《隐私政策》"},
                {"", "pass1234", "y", "请输入手机号"},
                {"1380000000", "pass1234", "y", "手机号格式不正确"},
                {"13800000001", "", "y", "请输入密码"},
        };
        for (String[] c : cases) {
            phoneLogin(a, c[0], c[1], !c[2].isEmpty());
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(a.findViewById(R.id.login_btn).isEnabled());
        }
        assertFalse(login().contains("sid"));
    }

    private static void expectLoginToast(MainActivity a, String mobile, String password, String toast) {
        // Counts toasts first so waitForToast waits for a new one; the toast is matched by prefix
        // only, and the button must come back enabled with its label restored.
        int before = ShadowToast.shownToastCount();
        phoneLogin(a, mobile, password, true);
        waitForToast(before);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(toast));
        Button button = a.findViewById(R.id.login_btn);
        assertTrue(button.isEnabled());
        assertEquals("登 录", button.getText().toString());
    }

    @Test
    public void phoneLoginErrorAnswersToastAndReenableTheButton() throws Exception {
        MainActivity a = launch(new Intent()).get();
        expectLoginToast(a, "13800000001", "wrong", "密码错误");
        expectLoginToast(a, "13800000002", "pass5678", "登录失败：未获取到城市ID");

        // A backend started with a different key answers the app's key as invalid.
        backend.stop();
        backend = new Backend(StandIns.WORKERS, StandIns.HTTP_PORT, "another key");
        expectLoginToast(a, "13800000001", "pass1234", "key无效");
        backend.stop();
        backend = null;

        // A bare server on the same port answers success with a cityid but no sid, which the app
        // must refuse.
        HttpServer noSid = HttpServer.create(new InetSocketAddress("127.0.0.1", StandIns.HTTP_PORT), 0);
        noSid.createContext("/", ex -> {
            byte[] body = "{\"code\":0,\"worker\":{\"cityid\":24}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        noSid.start();
        expectLoginToast(a, "13800000001", "pass1234", "登录失败：未返回sid");
        noSid.stop(0);

        // With nothing listening the request fails as a network error, the login screen stays and
        // no session is stored.
        expectLoginToast(a, "13800000001", "pass1234", "网络错误");
        assertTrue(shown(a, R.id.login_layout));
        assertFalse(login().contains("sid"));
    }

    @Test
    public void launchWithAStoredLoginEntersTheWorkPages() {
        storeLogin("stored-sid", 1003, 31);
        MainActivity a = launch(new Intent()).get();
        assertEntered(a, 31);
    }

    @Test
    public void wechatButtonSendsAnAuthRequestOnlyWhenWechatIsInstalled() {
        MainActivity a = launch(new Intent()).get();
        View wx = a.findViewById(R.id.wx_login_btn);
        wx.performClick();
        assertEquals("请先阅读并勾选同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());

        // Ticks the agreement box through the phone form; with empty fields that login stops at
        // the form check.
        phoneLogin(a, "", "", true);
        wx.performClick();
        assertEquals("未安装微信，请用账号密码登录", ShadowToast.getTextOfLatestToast());

        // Registering com.tencent.mm makes WeChat count as installed; the click then starts an
        // auth request to that package with the userinfo scope and state qj_worker_login, and no
        // toast.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(a.getPackageManager()).installPackage(wechat);
        int toasts = ShadowToast.shownToastCount();
        wx.performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("qj_worker_login", sent.getStringExtra("_wxapi_sendauth_req_state"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** The intent WeChat opens the app's WXEntryActivity with. */
    private static Intent fromWechat(int command, int errCode, String code) {
        // The command type, error code and auth code travel in the _wxapi extras as WeChat's
        // response.
        String content = "weixin://sendresp?appid=" + Constants.WECHAT_APP_ID;
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", command)
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_sendauth_resp_token", code);
    }

    /** WXEntryActivity handles the callback; answers what it started, or null. */
    private static Intent wechatCallback(int command, int errCode, String code) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWechat(command, errCode, code)).setup().get();
        // WXEntryActivity must finish itself after any callback; the intent it started, if any, is
        // what goes back to MainActivity.
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void wechatCallbackLogsInTheRunningOrColdStartedApp() {
        ActivityController<MainActivity> running = launch(new Intent());
        // Command 1 with ERR_OK forwards the code as the wx_code extra; delivered to the running
        // activity it logs in a new account, announced by its own toast.
        Intent back = wechatCallback(1, BaseResp.ErrCode.ERR_OK, "wx_new_user");
        assertEquals("wx_new_user", back.getStringExtra("wx_code"));
        int toasts = ShadowToast.shownToastCount();
        running.newIntent(back);
        waitForToast(toasts);
        assertEquals("微信登录成功，已为你开通师傅账号", ShadowToast.getTextOfLatestToast());
        assertEquals(24, login().getInt("cityid", 0));
        assertEntered(running.get(), 24);
        running.pause().stop().destroy();

        back = wechatCallback(1, BaseResp.ErrCode.ERR_OK, "wx_li");
        toasts = ShadowToast.shownToastCount();
        // A cold start launched with the forwarded intent logs in too, here uid 1003 in city 31.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        waitForToast(toasts);
        assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1003, login().getInt("uid", 0));
        assertEntered(cold, 31);

        toasts = ShadowToast.shownToastCount();
        // A cancel starts and shows nothing; a denial starts nothing but toasts code -4; command 2
        // is not an auth answer and adds no toast, hence toasts + 1 overall.
        assertNull(wechatCallback(1, BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(wechatCallback(1, BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertEquals("微信登录失败(-4)", ShadowToast.getTextOfLatestToast());
        assertNull(wechatCallback(2, BaseResp.ErrCode.ERR_OK, null));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void wxAuthResultTipsOnNoCodeAndLogsInWithOne() {
        MainActivity a = launch(new Intent()).get();
        View wx = a.findViewById(R.id.wx_login_btn);
        Object[][] cases = {
                {BaseResp.ErrCode.ERR_AUTH_DENIED, null, "你拒绝了微信授权"},
                {BaseResp.ErrCode.ERR_USER_CANCEL, null, "微信登录已取消"},
                {BaseResp.ErrCode.ERR_COMM, "boom", "微信登录失败(-1)：boom"},
        };
        for (Object[] c : cases) {
            // onWxAuthResult is static and reaches the running activity; each failure toasts its
            // own text, with the error string appended for ERR_COMM, and the WeChat button stays
            // enabled.
            MainActivity.onWxAuthResult("", (Integer) c[0], (String) c[1]);
            idle(0);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(wx.isEnabled());
        }

        int toasts = ShadowToast.shownToastCount();
        // With a code the button is disabled until the login request finishes, then enabled again
        // with the work pages entered.
        MainActivity.onWxAuthResult("wx_zhang", BaseResp.ErrCode.ERR_OK, null);
        idle(0);
        assertFalse(wx.isEnabled());
        waitForToast(toasts);
        assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isEnabled());
        assertEntered(a, 24);
    }
}
