package cn.soltadex.sjz;

/**
 * 师傅端常量配置
 */
public class Constants {

    // ===== API =====

    /** 服务器域名（设置 sjz.base_url 可改指其他服务器） */
    public static final String BASE_URL = System.getProperty("sjz.base_url", "https://app-server.example");

    /** 登录接口 */
    public static final String API_LOGIN_URL = BASE_URL + "/api_worker/login.php";

    /** 微信登录接口 */
    public static final String API_WX_LOGIN_URL = BASE_URL + "/api_worker/wx_login.php";

    /** 广告金币接口 */
    public static final String AD_GOLD_URL = BASE_URL + "/api_worker/ad_gold.php";

    /** API 密钥 */
    public static final String API_KEY = "YOUR_API_KEY";

    // ===== WebView =====

    /** WebView 入口 URL（%d 为 cityid） */
    public static final String WORKER_ENTRY_URL =
            BASE_URL + "/app/index.php?i=1&c=entry&cityid=%d&do=worker&m=water_repair";

    /** 工作台页面 URL（%d 为 cityid） */
    public static final String WORKER_CENTER_URL =
            BASE_URL + "/app/index.php?i=1&c=entry&cityid=%d&do=worker_center&m=water_repair";

    /** User-Agent 附加标识 */
    public static final String UA_FLAG = " QnsWorker/1.1";

    /**
     * WebView 使用的微信 User-Agent
     */
    public static final String WECHAT_UA =
            "Mozilla/5.0 (Linux; Android 12; SM-G998B Build/SP1A.210812.016; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.141 Mobile Safari/537.36 MicroMessenger/8.0.30.2310(0x28001E3B) Process/appbrand0 WeChat/arm64 Weixin NetType/WIFI Language/zh_CN ABI/arm64";

    // ===== 微信 =====

    /** 微信开放平台移动应用 AppID */
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    // ===== SharedPreferences keys =====

    /** SP 文件名 */
    public static final String SP_NAME = "qiaojiang_worker_sp";

    /** SP key: 用户 ID */
    public static final String KEY_UID = "uid";
    /** SP key: 手机号 */
    public static final String KEY_MOBILE = "mobile";
    /** SP key: 会话 ID */
    public static final String KEY_SID = "sid";
    /** SP key: 城市 ID */
    public static final String KEY_CITYID = "cityid";
    /** SP key: 微信 openid */
    public static final String KEY_OPENID = "openid";
    /** SP key: 微信 unionid */
    public static final String KEY_UNIONID = "unionid";

    // ===== 穿山甲广告（Pangle） =====

    /**
     * 穿山甲 App ID
     */
    public static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";

    /**
     * 开屏广告代码位 ID
     */
    public static final String AD_SPLASH_ID = "YOUR_AD_SPLASH_ID";

    /**
     * 信息流广告代码位 ID
     */
    public static final String AD_FEED_ID = "YOUR_AD_FEED_ID";

    /**
     * 激励视频广告代码位 ID
     */
    public static final String AD_REWARD_ID = "YOUR_AD_REWARD_ID";

    /**
     * Banner 广告代码位 ID
     */
    public static final String AD_BANNER_ID = "YOUR_AD_BANNER_ID";

    // ===== 极光推送 =====

    /**
     * 极光推送 App Key
     */
    public static final String JPUSH_APP_KEY = "YOUR_JPUSH_APP_KEY";

    /**
     * 极光渠道标识
     */
    public static final String JPUSH_CHANNEL = "developer-default";
}
