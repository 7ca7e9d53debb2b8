/*
 * Carries the start URL, domain and title-bar config between a Bundle and the web screen. parse
 * reads three string extras and, when no title extra is present, takes the value of a titleBar=
 * parameter from the URL and converts it with TitleBarConfig.fromJson. toBundle writes the same
 * three keys, so a param survives a trip through a Bundle.
 */
package app.webview;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.appinfo.DebugLog;
import webview.titlebar.TitleBarConfig;

public class WebViewParam {
    public String url;
    public String domain;
    public TitleBarConfig titleModel;

    public static void log(String msg) {
        DebugLog.log("WebViewParam", msg);
    }

    public static WebViewParam parse(Bundle bundle) {
        log("parseData start");
        WebViewParam param = new WebViewParam();
        // A null bundle gives an instance whose fields are all null.
        if (null == bundle) {
            return param;
        }
        param.url = bundle.getString("intent_key_url", "");
        log("parseData url:" + param.url);

        param.domain = bundle.getString("intent_key_domain", "");
        log("parseData domain:" + param.domain);

        String titleString = bundle.getString("intent_key_title", "");
        if (TextUtils.isEmpty(titleString) &&
                !TextUtils.isEmpty(param.url) &&
                param.url.contains("titleBar=")) {

            String[] temp = param.url.split("titleBar=", -1);
            int index = temp[1].indexOf("&");
            if (index > -1) {
                titleString = temp[1].substring(0, index);
            } else {
                titleString = temp[1];
            }
        }
        log("parseData titleString:" + titleString);

        param.titleModel = TitleBarConfig.fromJson(titleString);


        log("parseData url:" + param.url
                + " domain:" + param.domain
                + " titleModel:" + TitleBarConfig.toJson(param.titleModel));

        return param;
    }

    /**
     * Returns false when there is no config or no left button.
     */
    public boolean isCatchBack() {
        TitleBarConfig conf = titleModel;
        if (null != conf && null != conf.left) {
            return conf.left.catchBack;
        }

        return false;
    }

    public void resolveDomain() {
        if (TextUtils.isEmpty(domain)) {
            throw new NullPointerException("Start Webview activity with  null url.");
        }
        try {
            this.domain = Uri.parse(url).getHost();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putString("intent_key_url", url);
        b.putString("intent_key_domain", domain);
        String titleContent = TitleBarConfig.toJson(titleModel);
        b.putString("intent_key_title", titleContent);

        log("toBundle url:" + url
                + " domain:" + domain
                + " titleModel:" + titleContent);

        return b;
    }

}
