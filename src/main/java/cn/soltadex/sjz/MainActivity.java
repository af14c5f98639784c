/*
 * Wraps a server-rendered worker web app in a WebView behind a native login screen, gated by a
 * one-time privacy agreement and an ad splash. Startup runs onCreate, then the privacy dialog if
 * needed, then startAdThenContinue, showSplashThenContinue and continueFlow, which either shows
 * the login form or calls enterApp with the stored sid and city id. Password and WeChat-code
 * logins each POST on a worker thread, post the JSON reply back through handler, save the session
 * to SharedPreferences and call enterApp, which sets the sid as the PHPSESSID cookie and loads the
 * entry page. While pages load, the WebViewClient watches URLs to force a relogin on auth pages,
 * toggles the banner on the ad task page and injects WX_UPLOAD_PATCH. The page drives reward and
 * feed ads through QnAdBridge, and native results reach it through callJsApi; the boolean flags
 * isRelogging, isBackendPage, adSdkReady, splashDone and isAdPage carry state between these paths.
 */
package cn.soltadex.sjz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import demo.AdSdkInit;
import demo.BannerAdManager;
import demo.FeedAdManager;
import demo.RewardAdManager;
import demo.SplashAdManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 师傅端APP - WebView容器 + 微信原生登录
 *
 * 登录方式：1.微信原生授权登录 2.手机号+密码登录
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Loaded with caching disabled inside the privacy dialog, so the dialog always shows the
     * current server copy of the policy.
     */
    private static final String PRIVACY_URL = "https://worker.example/api_worker/privacy.php";
    /**
     * Preference file and key that record the privacy agreement; once the key is true, onCreate
     * skips the dialog on every later launch.
     */
    private static final String SP_PRIVACY = "qns_privacy";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    private WebView webView;
    private LinearLayout contentLayout;
    private FrameLayout bannerContainer;
    private FrameLayout adOverlay;
    private LinearLayout loginLayout;
    private EditText mobileInput;
    private EditText passwordInput;
    private Button loginBtn;
    private CheckBox agreeCheckbox;

    private BannerAdManager bannerAdManager;
    private RewardAdManager rewardAdManager;
    private FeedAdManager feedAdManager;
    private SplashAdManager splashAdManager;

    /**
     * Bound to the main looper: login replies, WeChat auth results and JS callbacks are all posted
     * here, so views and the WebView are only touched on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds at most one pending file-input request; it is answered and cleared either in
     * onActivityResult or, with null, when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Request code that onActivityResult matches to route the picked images back to
     * mFilePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;

    /**
     * Last URL reported by onPageFinished; onResume treats a non-empty value as proof that a page
     * has loaded before running its blank-screen check.
     */
    private String loadedUrl = "";
    private boolean isRelogging = false;   // 防止silentRelogin重复执行
    private boolean isBackendPage = false; // 是否正在看协议/注册等后台页面
    private boolean adSdkReady = false;    // 广告SDK是否已初始化（防重复init）
    private boolean splashDone = false;    // 开屏广告是否已完成/关闭
    private boolean isAdPage = false;      // 当前是否在 ad_gold.php 任务页（用于条件显示横幅）

    // 微信授权请求的state
    private static final String WX_STATE = "qj_worker_login";

    /**
     * Static weak reference so the static onWxAuthResult can reach the live activity without
     * keeping a finished one in memory; it starts empty and is replaced on each onCreate.
     */
    private static WeakReference<MainActivity> sInstance = new WeakReference<>(null);

    // ============ 微信原生登录 ============
    private IWXAPI wxApi;
    /**
     * May be null when the layout lacks the button, so every later use of it is null-checked.
     */
    private LinearLayout wxLoginBtn;

    /**
     * Builds the whole screen in a fixed order: views, WeChat SDK, WebView settings and clients,
     * button listeners, and last the privacy check that starts the ad and login flow. The WebView
     * must be fully configured before that last step, because continueFlow may call enterApp and
     * load a page at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        contentLayout = findViewById(R.id.content_layout);
        bannerContainer = findViewById(R.id.banner_container);
        adOverlay = findViewById(R.id.ad_overlay);
        loginLayout = findViewById(R.id.login_layout);
        mobileInput = findViewById(R.id.mobile_input);
        passwordInput = findViewById(R.id.password_input);
        loginBtn = findViewById(R.id.login_btn);
        agreeCheckbox = findViewById(R.id.agree_checkbox);

        // Set before any callback can arrive, so a WeChat result delivered while this instance is
        // alive finds it.
        sInstance = new WeakReference<>(this);

        // ============ 初始化微信SDK + 原生登录按钮 ============
        wxLoginBtn = findViewById(R.id.wx_login_btn);
        // A failed SDK setup leaves wxApi null; the click handler checks for null and shows the
        // not-installed message instead of crashing.
        try {
            wxApi = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID, false);
            wxApi.registerApp(Constants.WECHAT_APP_ID);
        } catch (Exception e) {
            Log.e(TAG, "微信SDK初始化失败", e);
        }
        if (wxLoginBtn != null) {
            wxLoginBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // 未勾选协议时提示并阻止
                    if (agreeCheckbox == null || !agreeCheckbox.isChecked()) {
                        Toast.makeText(MainActivity.this, "请先阅读并勾选同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (wxApi == null || !wxApi.isWXAppInstalled()) {
                        Toast.makeText(MainActivity.this, "未安装微信，请用账号密码登录", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The authorization result does not come back from sendReq; it arrives later
                    // through onWxAuthResult or onNewIntent. A false return only means WeChat
                    // could not be launched.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = WX_STATE;
                    boolean sent = wxApi.sendReq(req);
                    Log.d(TAG, "拉起微信授权: " + sent);
                    if (!sent) {
                        Toast.makeText(MainActivity.this, "打开微信失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // WebView配置
        WebSettings settings = webView.getSettings();
        // The render-process recovery in onRenderProcessGone repeats these settings on a new
        // WebView, so a change here must be made there as well.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 模拟微信内置浏览器User-Agent
        String wxUA = Constants.WECHAT_UA + Constants.UA_FLAG;
        // The page receives the WeChat-style user agent string built from the two constants
        // instead of the default WebView one.
        settings.setUserAgentString(wxUA);

        // JS ↔ Java 广告桥（供 ad_gold.php 调用）
        webView.addJavascriptInterface(new QnAdBridge(this), "QnAd");

        // 广告模块初始化
        rewardAdManager = new RewardAdManager(this);
        bannerAdManager = new BannerAdManager(this, bannerContainer);
        feedAdManager = new FeedAdManager(this, adOverlay);
        // The feed load outcome is forwarded to the page as the string "1" or "0" through
        // window.QnOnFeedLoad, if the page defines it.
        feedAdManager.setListener(new FeedAdManager.Listener() {
            @Override
            public void onLoadState(boolean success) {
                callJsApi("QnOnFeedLoad", success ? "1" : "0");
            }
        });

        // 开启Cookie支持（PHP Session依赖Cookie）
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView instance, which is why the replacement
        // view in onRenderProcessGone sets it again.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // 配置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to the WebView's default handling.
                if (url == null) return false;

                // 拦截 tel: 协议 → 调起系统拨号
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // 拦截 mailto: 协议 → 调起邮箱
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // 其余链接都在本WebView内加载（含微信授权页，由onPageFinished处理）
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadedUrl = url;

                // 检测到微信授权页但不是主动进入的后台页面
                // 说明登录态失效了，自动回到登录页重新登录
                if (!isBackendPage && !isRelogging && (url.contains("open.weixin.qq.com")
                        || url.contains("c=auth") || url.contains("a=oauth"))) {
                    Log.w(TAG, "检测到授权页，自动回登录页: " + url);
                    silentRelogin();
                }
                // 按需显示/隐藏横幅广告：仅在任务页(ad_gold.php)显示，其余页隐藏
                handleAdPageSwitch(url);
                // 注入微信JS-SDK图片上传补丁
                view.evaluateJavascript(WX_UPLOAD_PATCH, null);
            }

            // WebView渲染进程被系统回收时：旧WebView已不能再用，换上同样配置的新WebView后重新加载
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead view cannot be reused, so a new one gets the same settings, bridge and
                // clients and is swapped into the same slot before the entry page is reloaded.
                Log.w(TAG, "WebView渲染进程被回收，换新WebView重新加载: " + detail.didCrash());
                WebView fresh = new WebView(MainActivity.this);
                WebSettings s = fresh.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setUseWideViewPort(true);
                s.setLoadWithOverviewMode(true);
                s.setBuiltInZoomControls(false);
                s.setDisplayZoomControls(false);
                s.setAllowFileAccess(true);
                s.setAllowContentAccess(true);
                s.setCacheMode(WebSettings.LOAD_DEFAULT);
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                s.setUserAgentString(wxUA);
                fresh.addJavascriptInterface(new QnAdBridge(MainActivity.this), "QnAd");
                CookieManager.getInstance().setAcceptThirdPartyCookies(fresh, true);
                // Passing this client again means the new view is recovered the same way if its
                // renderer is also lost.
                fresh.setWebViewClient(this);
                fresh.setWebChromeClient(view.getWebChromeClient());
                fresh.setId(view.getId());
                fresh.setVisibility(view.getVisibility());
                // The new view is inserted at the old view's index with its layout params before
                // the old one is removed, keeping its place in the layout. Reassigning webView
                // makes all later code, including callJsApi, use the new instance. reloadEntry
                // does nothing without a stored session, leaving the new view empty.
                android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
                parent.addView(fresh, parent.indexOfChild(view), view.getLayoutParams());
                parent.removeView(view);
                view.destroy();
                webView = fresh;
                reloadEntry();
                return true;  // true=已处理，不会崩溃App
            }

            // SPA路由变化也走横幅广告显隐逻辑
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Fires for history changes such as script-driven route changes that never reach
                // onPageFinished, so the banner still follows the current page; handleAdPageSwitch
                // ignores repeated calls for the same state.
                super.doUpdateVisitedHistory(view, url, isReload);
                handleAdPageSwitch(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                            FileChooserParams fileChooserParams) {
                // <input type="file"> 选择图片：先结束上一次未完成的回调
                if (mFilePathCallback != null) {
                    // Answering the old callback with null ends that request, so the earlier file
                    // input is not left waiting when a new one opens.
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Multiple selection is allowed; onActivityResult reads the picks from ClipData
                // when there are several and from getData when there is one.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(
                    Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST);
                return true;
            }
        });

        // 登录按钮点击事件
        loginBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // 检查用户协议/隐私政策勾选
                if (agreeCheckbox == null || !agreeCheckbox.isChecked()) {
                    Toast.makeText(MainActivity.this, "请先阅读并勾选同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in order: agreement, empty mobile, length exactly 11 after trim,
                // empty password. For example "1380013800" has 10 characters and stops at the
                // format toast. The button is then disabled against double submits, and
                // handleLoginResult always re-enables it.
                String mobile = mobileInput.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(MainActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mobile.length() != 11) {
                    Toast.makeText(MainActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(MainActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                loginBtn.setEnabled(false);
                loginBtn.setText("登录中...");
                doLogin(mobile, password);
            }
        });

        // 注册链接
        TextView registerLink = findViewById(R.id.register_link);
        registerLink.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showBackendPage("https://worker.example/api_worker/register.php");
            }
        });

        // 用户协议链接 → 隐私政策页的 #two 段落
        TextView agreementLink = findViewById(R.id.user_agreement_link);
        agreementLink.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showBackendPage("https://worker.example/api_worker/privacy.php#two");
            }
        });

        // 隐私政策链接 → 隐私政策页的 #one 段落
        TextView privacyLink = findViewById(R.id.privacy_policy_link);
        privacyLink.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showBackendPage("https://worker.example/api_worker/privacy.php#one");
            }
        });

        // 首次启动先弹隐私与用户协议，用户同意后再初始化广告SDK
        boolean privacyAgreed = getSharedPreferences(SP_PRIVACY, MODE_PRIVATE)
                .getBoolean(KEY_PRIVACY_AGREED, false);
        // Without a stored agreement nothing else starts; the dialog's accept button later resumes
        // the flow through startAdThenContinue.
        if (!privacyAgreed) {
            showPrivacyDialog();
        } else {
            // 检查微信登录回调（冷启动）
            String wxCode = getIntent().getStringExtra("wx_code");
            // A code delivered in the launching Intent is handled before the splash. setIntent
            // with an empty Intent drops the code, so later getIntent calls do not see it again.
            if (wxCode != null && !wxCode.isEmpty()) {
                // 微信回调优先处理，跳过开屏广告
                setIntent(new Intent());
                // Marks the SDK as initialized here so a later startAdThenContinue goes straight
                // to continueFlow instead of initializing again; splashDone stays false and no
                // splash is shown on this path.
                adSdkReady = true;
                AdSdkInit.init(getApplicationContext());
                // The login form stays visible while the code is exchanged; enterApp switches to
                // the content view only if the exchange succeeds.
                loginLayout.setVisibility(android.view.View.VISIBLE);
                contentLayout.setVisibility(android.view.View.GONE);
                doWxLogin(wxCode);
                return;
            }
            // 冷启动：先初始化SDK并展示开屏广告
            startAdThenContinue();
        }
    }

    /**
     * Activity已存在时收到带微信授权code的Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new Intent keeps getIntent current. The code goes straight to doWxLogin
        // without the button dimming that handleWxAuthResult applies.
        super.onNewIntent(intent);
        setIntent(intent);
        String code = intent.getStringExtra("wx_code");
        if (code != null && !code.isEmpty()) {
            doWxLogin(code);
        }
    }

    /**
     * 显示隐私政策与用户协议确认弹窗（WebView加载正式页面）
     * 同意后才初始化广告SDK
     */
    private void showPrivacyDialog() {
        WebView wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        // 不使用缓存，始终加载最新的隐私政策
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setBackgroundColor(0xFFF5F6FA);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links inside the policy page open in the system browser rather than inside the
                // dialog; other schemes are left to the WebView.
                if (url != null && url.startsWith("http")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        wv.loadUrl(PRIVACY_URL);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("隐私政策与用户协议");
        b.setView(wv);
        // Not cancelable, so only the two buttons close it. Accepting saves the flag with apply
        // before starting ads. Refusing saves nothing and finishes the activity, so the dialog
        // returns on the next launch.
        b.setCancelable(false);
        b.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                getSharedPreferences(SP_PRIVACY, MODE_PRIVATE)
                        .edit().putBoolean(KEY_PRIVACY_AGREED, true).apply();
                d.dismiss();
                startAdThenContinue();
            }
        });
        b.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                Toast.makeText(MainActivity.this, "您已拒绝隐私政策，无法使用本应用", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        b.show();
    }

    /**
     * 用户已同意隐私后：初始化广告SDK，然后延迟展示开屏广告
     */
    private void startAdThenContinue() {
        if (adSdkReady) {
            continueFlow();
            return;
        }
        adSdkReady = true;
        Log.i(TAG, "隐私已同意，初始化广告SDK");
        AdSdkInit.init(getApplicationContext());
        // 短暂延迟后展示开屏
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSplashThenContinue();
            }
        }, 1200);
    }

    /**
     * 展示开屏广告（SplashAdManager），结束后再进入登录/主页
     */
    private void showSplashThenContinue() {
        if (splashDone) {
            continueFlow();
            return;
        }
        splashAdManager = new SplashAdManager(this, adOverlay, new SplashAdManager.Callback() {
            @Override
            public void onFinish() {
                splashDone = true;
                Log.i(TAG, "开屏结束，进入业务");
                continueFlow();
            }
        });
        splashAdManager.load();
    }

    /**
     * 广告SDK已就绪后，进入登录/主页流程
     */
    private void continueFlow() {
        int cityid = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE).getInt(Constants.KEY_CITYID, 0);
        String sid = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE).getString(Constants.KEY_SID, "");
        if (!TextUtils.isEmpty(sid) && cityid > 0) {
            // 已有登录态，直接进入作业页面
            Log.d(TAG, "已有登录态，直接进入");
            enterApp(sid, cityid);
        } else {
            // 未登录，显示登录界面
            loginLayout.setVisibility(android.view.View.VISIBLE);
            contentLayout.setVisibility(android.view.View.GONE);
        }
    }

    /** 根据URL决定横幅广告显示/隐藏：仅在ad_gold.php任务页显示，其余页隐藏 */
    private void handleAdPageSwitch(String url) {
        boolean isAd = url != null && url.contains("ad_gold.php");
        if (isAd == isAdPage) return;   // 状态没变化，不重复操作
        isAdPage = isAd;
        Log.i(TAG, "广告任务页=" + isAd);
        if (isAd) {
            bannerAdManager.show();
        } else {
            bannerAdManager.hide();
            feedAdManager.hide();   // 离开任务页时同步隐藏feed浮层
        }
    }

    /**
     * h5的window.QnAd.playReward() → native 加载/展示激励广告
     * 以师傅uid作为广告用户标识
     */
    private void doPlayReward() {
        if (!adSdkReady || !AdSdkInit.isReady()) {
            callJsApi("QnOnRewardFail", "广告还没准备好，请稍后再试");
            return;
        }
        if (webView == null) return;
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
        String userId = String.valueOf(sp.getInt(Constants.KEY_UID, 0));
        boolean started = rewardAdManager.load(userId, new RewardAdManager.Callback() {
            @Override public void onSuccess(String ecpm) {
                Log.i(TAG, "激励达标 ecpm=" + ecpm);
                callJsApi("QnOnReward", ecpm);
            }
            @Override public void onFail(String reason) {
                Log.i(TAG, "激励失败: " + reason);
                callJsApi("QnOnRewardFail", reason);
            }
        });
        if (!started) {
            callJsApi("QnOnRewardFail", "上一次广告还没结束");
        }
    }

    /** 回调H5注册的window.QnOn...函数 */
    private void callJsApi(String fn, String arg) {
        if (webView == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String js = "window." + fn + "&&window." + fn + "(" + JSONObject.quote(arg == null ? "" : arg) + ");";
                    webView.evaluateJavascript(js, null);
                } catch (Throwable t) {
                    Log.w(TAG, "回调H5失败 " + fn + ": " + t);
                }
            }
        });
    }

    /**
     * 原生登录
     */
    private void doLogin(final String mobile, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = requestLogin(mobile, password);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginResult(mobile, result);
                    }
                });
            }
        }).start();
    }

    /**
     * HTTP POST登录请求
     */
    private String requestLogin(String mobile, String password) {
        HttpURLConnection conn = null;
        try {
            String urlStr = Constants.API_LOGIN_URL + "?key="
                    + URLEncoder.encode(Constants.API_KEY, "UTF-8");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String postData = "mobile=" + URLEncoder.encode(mobile, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(postData);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            BufferedReader reader;
            if (code >= 400) {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "登录请求失败", e);
            return "{\"code\":-1,\"msg\":\"网络错误: " + e.getMessage() + "\"}";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(String mobile, String result) {
        loginBtn.setEnabled(true);
        loginBtn.setText("登 录");

        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code", -1);

            if (code == 0) {
                String sid = json.optString("sid", "");
                String openid = json.optString("openid", "");
                int uid = json.optInt("uid", 0);
                int cityid = 0;
                JSONObject worker = json.optJSONObject("worker");
                if (worker != null) {
                    cityid = worker.optInt("cityid", 0);
                }

                if (TextUtils.isEmpty(sid)) {
                    Toast.makeText(this, "登录失败：未返回sid", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (cityid <= 0) {
                    Toast.makeText(this, "登录失败：未获取到城市ID", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 保存登录态
                SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
                sp.edit()
                        .putString(Constants.KEY_SID, sid)
                        .putString(Constants.KEY_OPENID, openid)
                        .putInt(Constants.KEY_UID, uid)
                        .putString(Constants.KEY_MOBILE, mobile)
                        .putInt(Constants.KEY_CITYID, cityid)
                        .apply();

                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                enterApp(sid, cityid);
            } else {
                String msg = json.optString("msg", "登录失败");
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "解析登录结果失败: " + result, e);
            Toast.makeText(this, "登录失败：" + result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 微信授权返回的回调（转发到主线程执行）
     */
    public static void onWxAuthResult(final String code, final int errCode, final String errMsg) {
        final MainActivity act = sInstance == null ? null : sInstance.get();
        if (act == null) return;
        act.handler.post(new Runnable() {
            @Override
            public void run() {
                act.handleWxAuthResult(code, errCode, errMsg);
            }
        });
    }

    /**
     * 处理微信授权回调结果
     */
    private void handleWxAuthResult(String code, int errCode, String errMsg) {
        if (TextUtils.isEmpty(code)) {
            // 用户拒绝/取消/失败，提示后不执行登录
            String tip;
            if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                tip = "你拒绝了微信授权";
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                tip = "微信登录已取消";
            } else {
                tip = "微信登录失败(" + errCode + ")" + (TextUtils.isEmpty(errMsg) ? "" : "：" + errMsg);
            }
            Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
            if (wxLoginBtn != null) {
                wxLoginBtn.setEnabled(true);
                wxLoginBtn.setAlpha(1.0f);
            }
            return;
        }

        // 拿到授权code，提交后端换取sid/openid
        if (wxLoginBtn != null) {
            wxLoginBtn.setEnabled(false);
            wxLoginBtn.setAlpha(0.6f);
        }
        doWxLogin(code);
    }

    /**
     * 用微信授权code登录（提交后端换取sid/openid）
     */
    private void doWxLogin(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = requestWxLogin(code);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleWxLoginResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Same request shape, timeouts, error-stream reading and -1 fallback reply as requestLogin,
     * but the form body carries only the authorization code.
     */
    private String requestWxLogin(String code) {
        HttpURLConnection conn = null;
        try {
            String urlStr = Constants.API_WX_LOGIN_URL + "?key="
                    + URLEncoder.encode(Constants.API_KEY, "UTF-8");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String postData = "code=" + URLEncoder.encode(code, "UTF-8");

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(postData);
            os.flush();
            os.close();

            int httpCode = conn.getResponseCode();
            BufferedReader reader;
            if (httpCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "微信登录请求失败", e);
            return "{\"code\":-1,\"msg\":\"网络错误: " + e.getMessage() + "\"}";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Differs from handleLoginResult in three ways: mobile comes from the worker object, a missing
     * city id is replaced by 24 instead of failing, and is_new equal to 1 selects the
     * account-created toast. An empty sid still fails.
     */
    private void handleWxLoginResult(String result) {
        if (wxLoginBtn != null) {
            wxLoginBtn.setEnabled(true);
            wxLoginBtn.setAlpha(1.0f);
        }
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code", -1);
            if (code == 0) {
                String sid = json.optString("sid", "");
                String openid = json.optString("openid", "");
                int uid = json.optInt("uid", 0);
                int isNew = json.optInt("is_new", 0);
                int cityid = 0;
                String mobile = "";
                JSONObject worker = json.optJSONObject("worker");
                if (worker != null) {
                    cityid = worker.optInt("cityid", 0);
                    mobile = worker.optString("mobile", "");
                }

                if (TextUtils.isEmpty(sid)) {
                    Toast.makeText(this, "登录失败：未返回sid", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (cityid <= 0) {
                    // 未返回城市时使用默认城市
                    cityid = 24;
                }

                SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
                sp.edit()
                        .putString(Constants.KEY_SID, sid)
                        .putString(Constants.KEY_OPENID, openid)
                        .putInt(Constants.KEY_UID, uid)
                        .putString(Constants.KEY_MOBILE, mobile)
                        .putInt(Constants.KEY_CITYID, cityid)
                        .apply();

                String tip = (isNew == 1) ? "微信登录成功，已为你开通师傅账号" : "微信登录成功";
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                enterApp(sid, cityid);
            } else {
                Toast.makeText(this, json.optString("msg", "微信登录失败"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "解析微信登录结果失败: " + result, e);
            Toast.makeText(this, "微信登录失败：" + result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 进入作业页面
     */
    private void enterApp(String sid, int cityid) {
        isBackendPage = false;  // 退出后台页状态
        isRelogging = false;    // 重新登录后，下次登录态失效仍能回登录页

        // 注入Cookie（PHPSESSID）
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStr = "PHPSESSID=" + sid;
        // The cookie is set for BASE_URL plus "/" and flushed so it is stored before the entry
        // page request goes out.
        cookieManager.setCookie(Constants.BASE_URL + "/", cookieStr);
        cookieManager.flush();
        Log.d(TAG, "注入PHPSESSID, cityid=" + cityid);

        // 切换界面
        loginLayout.setVisibility(android.view.View.GONE);
        contentLayout.setVisibility(android.view.View.VISIBLE);
        webView.setVisibility(android.view.View.VISIBLE);

        // 启动支付通知服务
        startService(new Intent(this, PaymentNotifyService.class));

        // 清空WebView历史栈
        webView.clearHistory();
        // 进入作业页面（加时间戳避免WebView缓存）
        String entryUrl = String.format(
            Constants.WORKER_ENTRY_URL,
            cityid
        ) + "&_t=" + System.currentTimeMillis();
        // The history was cleared just before, so back presses cannot return to pages from before
        // this login; the timestamp makes each entry URL unique.
        webView.loadUrl(entryUrl);
    }

    /**
     * 重新加载作业页面入口
     */
    private void reloadEntry() {
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
        String sid = sp.getString(Constants.KEY_SID, "");
        int cityid = sp.getInt(Constants.KEY_CITYID, 0);
        if (!TextUtils.isEmpty(sid) && cityid > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(Constants.BASE_URL + "/", "PHPSESSID=" + sid);
            cookieManager.flush();
            String entryUrl = String.format(
                Constants.WORKER_ENTRY_URL,
                cityid
            ) + "&_t=" + System.currentTimeMillis();
            webView.loadUrl(entryUrl);
        }
    }

    /**
     * On return to the foreground: the cookie is set again while content is showing, the banner
     * resumes only on the ad page, and a visible WebView with a null title after an earlier load
     * counts as a blank screen and triggers reloadEntry.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 回到前台时重新注入Cookie
        if (contentLayout != null && contentLayout.getVisibility() == android.view.View.VISIBLE) {
            SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
            String sid = sp.getString(Constants.KEY_SID, "");
            if (!TextUtils.isEmpty(sid)) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(Constants.BASE_URL + "/", "PHPSESSID=" + sid);
                cookieManager.flush();
                Log.d(TAG, "onResume重新注入PHPSESSID");
            }
        }
        // 从后台返回时恢复横幅广告（仅任务页）
        if (bannerAdManager != null && isAdPage) {
            bannerAdManager.resume();
        }
        // 检测WebView是否白屏（有加载过页面但没有标题）
        if (webView != null && webView.getVisibility() == android.view.View.VISIBLE) {
            String title = webView.getTitle();
            if (title == null && !TextUtils.isEmpty(loadedUrl)) {
                Log.w(TAG, "onResume检测到白屏，重新加载");
                reloadEntry();
            }
        }
    }

    /**
     * 加载非作业页面（协议/注册等后台页）
     * 显示WebView内容区，让用户在应用内浏览
     */
    private void showBackendPage(String url) {
        isBackendPage = true;
        loginLayout.setVisibility(android.view.View.GONE);
        contentLayout.setVisibility(android.view.View.VISIBLE);
        webView.setVisibility(android.view.View.VISIBLE);
        bannerAdManager.hide();
        feedAdManager.hide();  // 后台页隐藏信息流
        webView.loadUrl(url);
    }

    /**
     * 登录态失效时回到登录页，并提示重新登录
     */
    private void silentRelogin() {
        Log.w(TAG, "登录态失效，回到登录页重新登录");
        isRelogging = true;
        // 隐藏WebView，显示登录界面
        loginLayout.setVisibility(android.view.View.VISIBLE);
        contentLayout.setVisibility(android.view.View.GONE);
        webView.setVisibility(android.view.View.GONE);
        bannerAdManager.hide();
        feedAdManager.hide();
        isAdPage = false;
        // 清空WebView历史，防止回到白屏页面
        webView.clearHistory();
        Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick delivers null, one image arrives through getData, several
        // through ClipData. The callback is cleared after answering because it may be answered
        // only once.
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (mFilePathCallback != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Three cases: on a backend page go back in history or, at its start, return to the login
     * form; on a visible work page go back in the WebView; otherwise the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (isBackendPage) {
            // 正在后台页：WebView有历史就返回，没有则回登录页
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // 回到登录页
                    isBackendPage = false;
                    webView.stopLoading();
                    // Loading about:blank clears the backend page from the hidden view, so it is
                    // not seen again the next time content is shown.
                    webView.loadUrl("about:blank");
                    contentLayout.setVisibility(android.view.View.GONE);
                    webView.setVisibility(android.view.View.GONE);
                    loginLayout.setVisibility(android.view.View.VISIBLE);
                }
            }
        } else if (webView != null && webView.getVisibility() == android.view.View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused on every pause; onResume resumes it only while the ad page is
        // current.
        super.onPause();
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Ad managers are released before the WebView. webView is set to null so later callJsApi
        // calls return early, and tasks already queued fail inside their catch and only log.
        if (rewardAdManager != null) rewardAdManager.destroy();
        if (bannerAdManager != null) bannerAdManager.stop();
        if (feedAdManager != null) feedAdManager.destroy();
        if (splashAdManager != null) splashAdManager.destroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * WebView注入JS，修补微信JS-SDK图片上传
     * 注入后：wx.chooseImage 用隐藏file input选图并上传，返回上传后的文件名作为 localIds；
     * wx.uploadImage 直接把 localId 作为 serverId 返回
     */
    private static final String WX_UPLOAD_PATCH =
        "(function(){if(window.__qns_wx_patched)return;window.__qns_wx_patched=true;"
        + "var input=document.createElement('input');input.type='file';input.accept='image/*';"
        + "input.multiple=true;input.style.display='none';document.body.appendChild(input);"
        + "window.wx=window.wx||{};"
        + "var attachurl=(window.sysinfo&&window.sysinfo.attachurl)||'/attachment/';"
        // 选图：弹file input，逐个上传，返回 localIds
        + "wx.chooseImage=function(params){"
        + "  input.value='';input.onchange=function(e){"
        + "    var files=e.target.files;if(!files||!files.length)return;"
        + "    var ids=[],done=0;"
        + "    for(var i=0;i<files.length;i++){(function(file){"
        + "      var fd=new FormData();fd.append('file',file);"
        + "      var xhr=new XMLHttpRequest();"
        + "      xhr.open('POST','/app/index.php?i=1&c=utility&a=file&do=upload&type=image');"
        + "      xhr.onload=xhr.onerror=function(){try{var r=JSON.parse(xhr.responseText);"
        + "if(r.filename)ids.push(r.filename);}catch(err){}"
        + "        done++;if(done==files.length&&params.success)params.success({localIds:ids});};"
        + "      xhr.send(fd);    })(files[i]);}"
        + "  };input.click();};"
        // 上传：serverId = 已上传的文件名
        + "wx.uploadImage=function(params){"
        + "if(params.success)params.success({serverId:params.localId});};"
        // 拦截 op=picture 请求：直接用 media_ids 构造成功响应（30毫秒延迟异步回调）
        + "var origOpen=XMLHttpRequest.prototype.open,origSend=XMLHttpRequest.prototype.send;"
        + "XMLHttpRequest.prototype.open=function(m,u){this.__qns_url=u;return origOpen.apply(this,arguments);};"
        + "XMLHttpRequest.prototype.send=function(body){"
        + "  if(this.__qns_url&&this.__qns_url.indexOf('op=picture')>-1){"
        // 从请求体或URL参数中提取 media_ids
        + "    var mid='';"
        + "if(body){var m=String(body).match(/media_ids=([^&]+)/);if(m)mid=decodeURIComponent(m[1]);}"
        + "    if(!mid){var m2=this.__qns_url.match(/media_ids=([^&]+)/);if(m2)mid=decodeURIComponent(m2[1]);}"
        + "    if(mid){mid=mid.replace(/,$/,'');var self=this;"  // 去掉末尾多余的逗号
        + "      setTimeout(function(){var resp=JSON.stringify({errcode:0,message:{errcode:0,url:attachurl+mid,value:mid}});"
        + "        try{Object.defineProperty(self,'responseText',{value:resp,writable:true});"
        + "Object.defineProperty(self,'status',{value:200,writable:true});"
        + "Object.defineProperty(self,'readyState',{value:4,writable:true});}catch(e){}"
        + "        if(self.onreadystatechange)self.onreadystatechange();"
        + "if(self.onload)self.onload();},30);return;}"
        + "  }return origSend.apply(this,arguments);};"
        + "['ready','config','error','checkJsApi','onMenuShareTimeline','onMenuShareAppMessage',"
        + "'updateAppMessageShareData','updateTimelineShareData','previewImage','getLocalImgData','openLocation','getLocation',"
        + "'hideOptionMenu','showOptionMenu','closeWindow','hideMenuItems','showMenuItems',"
        + "'scanQRCode','chooseWXPay','hideAllNonBaseMenuItem','showAllNonBaseMenuItem',"
        + "'miniProgram','onMenuShareQQ','onMenuShareWeibo'].forEach(function(m){"
        + "if(!wx[m])wx[m]=function(){};});"
        + "})()";

    // ============ 广告桥（JS ↔ Java） ============

    /**
     * 暴露给 H5 的桥接类。注入名：window.QnAd
     *
     * H5 端调用建议：
     *   if (window.QnAd) window.QnAd.playReward();
     *   if (window.QnAd) window.QnAd.showFeed(x, y, w, h);
     *   window.QnOnReward = function(ecpm){...}
     *   window.QnOnRewardFail = function(reason){...}
     */
    public static class QnAdBridge {
        /**
         * Weak so the WebView holding this bridge does not keep a finished activity alive; once it
         * is collected every bridge call returns without effect.
         */
        private final WeakReference<MainActivity> ref;
        QnAdBridge(MainActivity a) { this.ref = new WeakReference<MainActivity>(a); }

        /** 激励广告：播放→看完回调 window.QnOnReward(ecpm) / QnOnRewardFail(reason) */
        @JavascriptInterface
        public void playReward() {
            // Called from page script off the UI thread, so the work is posted to the UI thread
            // where doPlayReward runs its readiness checks.
            final MainActivity a = ref.get();
            if (a == null) return;
            a.runOnUiThread(new Runnable() {
                @Override public void run() { a.doPlayReward(); }
            });
        }

        /** 信息流：在指定 div 位置显示（JS计算 rect 传入） */
        @JavascriptInterface
        public void showFeed(final float left, final float top, final float width, final float height) {
            // The rectangle is passed to FeedAdManager.showAt unchanged, in whatever units the
            // page computed it.
            final MainActivity a = ref.get();
            if (a == null) return;
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (a.feedAdManager != null) a.feedAdManager.showAt(left, top, width, height);
                }
            });
        }

        /** 信息流滚动时同步位置（JS scroll 时调用） */
        @JavascriptInterface
        public void moveFeed(final float left, final float top, final float width, final float height) {
            // Called repeatedly during page scrolling; each call passes the new rectangle
            // unchanged to moveTo.
            final MainActivity a = ref.get();
            if (a == null) return;
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (a.feedAdManager != null) a.feedAdManager.moveTo(left, top, width, height);
                }
            });
        }

        /** 隐藏信息流（离开 div 可见区域时调用） */
        @JavascriptInterface
        public void hideFeed() {
            // Hides only the feed overlay; the banner follows page changes through
            // handleAdPageSwitch instead.
            final MainActivity a = ref.get();
            if (a == null) return;
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (a.feedAdManager != null) a.feedAdManager.hide();
                }
            });
        }

        /** H5判断是否运行在APP里 */
        @JavascriptInterface
        public String getEnv() { return "app"; }
        /**
         * Both getters return constants synchronously, so the page can detect the app container
         * and read its version string without a callback.
         */
        @JavascriptInterface
        public String getVersion() { return "QnsWorker/1.1"; }
    }
}
