/*
 * Maps title bar settings to and from JSON with one shared Gson; fromJson accepts plain or
 * URL-encoded JSON, and toJson turns null into an empty string, which fromJson maps back to null.
 */
package webview.titlebar;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.net.URLDecoder;

/**
 * 标题栏配置，如 {"title":"标题","left":{"show":true,"catchBack":false}}
 */
public class TitleBarConfig {

    public String title;

    public Left left;

    public static class Left {
        /**
         * Gson builds Left through its no-argument constructor, so a left object without show
         * keeps it true.
         */
        public boolean show = true;
        public boolean catchBack;
    }

    private static final Gson GSON = new Gson();

    /**
     * 空串、"null" 或无法解析的内容返回 null；URL 中取出的编码文本先解码再解析
     */
    public static TitleBarConfig fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, TitleBarConfig.class);
        } catch (Exception ex) {
            try {
                // Reached only when the raw text fails to parse, e.g. percent-encoded JSON, which
                // is decoded as UTF-8 and parsed once more.
                return GSON.fromJson(URLDecoder.decode(json, "UTF-8"), TitleBarConfig.class);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    public static String toJson(TitleBarConfig config) {
        return config == null ? "" : GSON.toJson(config);
    }
}
