/*
 * Holds constants read across the app: a cloud feature switch, the server endpoint, an app id, and
 * contact details given as plain strings.
 */
package selderia.notes;

/** 应用配置 */
public class Config {
    /** 是否启用云端功能 */
    public static final boolean CLOUD_ENABLED = true;
    /** 云端接口地址 */
    public static final String SERVER_URL = "https://server.example/api.php";
    /** 微信开放平台 AppID */
    public static final String WX_APP_ID = "";

    // —— 联系信息 ——
    public static final String COMPANY = "示例公司";
    public static final String EMAIL = "support@mail.example";
    public static final String PHONE = "000-0000-0000";
    public static final String WECHAT = "example-wechat";
    public static final String WORKTIME = "周一至周六 9:00 ~ 18:00";
}
