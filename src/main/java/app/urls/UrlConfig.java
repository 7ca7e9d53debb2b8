/*
 * Holds one app-wide static map from short keys to page addresses: the user agreement, privacy
 * policy, a site root and several H5 pages.
 */
package app.urls;

import java.util.HashMap;

/**
 * 类名称：UrlConfig
 * 类描述：app内的所有网址
 *
 */
public final class UrlConfig {

    /**
     * Filled once by the instance initializer of an anonymous HashMap subclass; the reference is
     * final, but entries can still be changed. The two entries with ${...} tokens are templates to
     * fill in before use.
     */
    public static final HashMap<String, String> urls = new HashMap<String, String>() {
        {
            //protocol
            put("user_protocol", "https://www.vitalscale.example/asset/user_protocol.html");
            put("domain", "https://portal.vitalscale.example");
            put("privacy_policy", "https://www.vitalscale.example/asset/privacy_policy.html");
            put("questionPageTool", "https://portal.vitalscale.example/vitalscale/h5.html#/question-tool?target=blank&noc=1");
            put("metricalDataCommitPage", "https://portal.vitalscale.example/${ixsanex}/h5.html#/app-bridge?type=saveMetricalData&data=${data}&noc=1");
            put("mainH5Page", "https://portal.vitalscale.example/${ixsanex}/h5.html#/login-basic");
        }
    };
}
