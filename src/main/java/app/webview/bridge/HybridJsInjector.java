package app.webview.bridge;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;
import app.util.appinfo.DebugLog;
import app.util.appinfo.JsScripts;
import app.webview.WebViewDelegate;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class HybridJsInjector {

    public WebViewDelegate delegate;

    public HybridJsInjector(WebViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Called on a WebView background thread, which is why the scheme handling below is posted to
     * the UI thread.
     */
    @JavascriptInterface
    public void _postMessage(final String url) {
        Log.e("HybridJsInjector", "_postMessage url:" + url);
        // 错误处理
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("mnyl://")) {
            log("error url:" + url);
            return;
        }

        int paramPos = url.indexOf("?params=");

        // 解析出path、params、callId
        final String path;
        final JSONObject params;
        final String callId;
        if (paramPos != -1) {// 有参数
            path = url.substring(0, paramPos);
            // Malformed JSON becomes an empty object, so callId is then "".
            params = parseParams(url.substring(paramPos + "?params=".length()));
        } else {// 无参数
            path = url;
            params = new JSONObject();
        }
        callId = params.optString("callId");

        // --------- step1: 尝试Scheme路由
        final SchemeRequest schemeRequest = SchemeRequest.build(
                builder -> buildSchemeRequest(url, path, callId, builder));

        // --------- step2: 切换到主线程处理
        delegate.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 是否能够处理
                boolean processed = SchemeManager.getInstance().process(schemeRequest);
                if (!processed) {
                    sendToJs(path, callId, "no exist");
                }
            }
        });
    }

    public final void sendToJs(String path, String callId, String callbackData) {
        String js = JsScripts.buildCallbackScript(path, callId, callbackData);

        delegate.evaluateJs(js);
    }

    public final void log(String msg) {
        DebugLog.log("HybridJsInjector", msg);
    }

    /**
     * Any parse failure gives an empty object instead of an exception.
     */
    public JSONObject parseParams(String paramsString) {
        try {
            return new JSONObject(paramsString);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * 数据解包 ({"data": {"id": "123"} } ---> {"id": "123"})
     *
     * @param json json
     * @return json
     */
    public final JSONObject unwrapData(JSONObject json) {
        // getString returns a nested object as its JSON text, which is then parsed again; if
        // "data" is not object text, the exception is caught and the original json is returned
        // unchanged.
        if (json.has("data")) {
            try {
                String data = json.getString("data");
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    private Unit buildSchemeRequest(String url, final String path, final String callId, SchemeRequest.Builder builder) {
        builder.setContext(delegate.getContext());
        builder.setUri(Uri.parse(url));
        // The delegate rides along as the extra so handlers can reach the page and Activity.
        builder.setExtra(delegate);

        builder.setCallback(new SchemeCallback() {
            @Override
            public void onError(@NonNull String body) {
                sendToJs(path, callId, body);
            }

            @Override
            public void onSuccess(@NonNull SchemeResponse schemeResponse) {
                // Empty response data sends null as the callback data; otherwise the map becomes
                // JSON and any "data" wrapper is removed before sending.
                int size = schemeResponse.getData().size();
                log("_postMessage--->onResult()---> url:schemeResponse.response is " + schemeResponse.getData());
                String callbackData = null;
                if (size > 0) {
                    JSONObject json = new JSONObject(schemeResponse.getData());
                    log("_postMessage--->onResult()---> url:respJsonObject is " + json);
                    json = unwrapData(json);
                    callbackData = (json != null) ? json.toString() : null;
                }
                log("_postMessage--->onResult()---> url:callbackData is " + callbackData);

                sendToJs(path, callId, callbackData);
            }
        });

        return Unit.INSTANCE;
    }
}
