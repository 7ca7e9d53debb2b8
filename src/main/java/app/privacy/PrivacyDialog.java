/*
 * Shows the privacy consent dialog, which outside touches cannot close. Its four buttons exit the
 * app, confirm agreement through PrivacyDialogListener, or open the user agreement or privacy
 * policy page through the scheme router, with URLs from H5Url.
 */
package app.privacy;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import app.h5.H5Url;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.util.appinfo.WebLaunchParams;

import kotlin.Unit;

import org.json.JSONObject;

public class PrivacyDialog extends Dialog implements View.OnClickListener {
    public PrivacyDialogListener listener;

    public PrivacyDialog(@NonNull Context context) {
        super(context, R.style.PrivacyDialogStyle);
    }

    /**
     * Opens url in the in-app web page through the scheme router. The launch params JSON is
     * encoded into the params query value.
     */
    public final void showAgreement(String url, String title) {
        JSONObject params = WebLaunchParams.buildLaunchParams(url, title, true);
        // The builder lambda returns Unit.INSTANCE because SchemeRequest.build takes a Kotlin
        // function returning Unit.
        SchemeRequest request = SchemeRequest.build(builder -> {
            builder.setContext(getContext());
            // Uri.encode percent-encodes the JSON, so its quotes, braces and ampersands stay
            // inside the single params query value.
            Uri uri = Uri.parse("mnyl://web/open?params="+Uri.encode(params.toString()));
            builder.setUri(uri);
            return Unit.INSTANCE;
        });
        SchemeManager.getInstance().process(request);
    }

    public final void exitApp() {
        System.exit(0);
        if (listener != null) {
            listener.onExit();
        }
    }

    public final void confirmAgree() {
        // Without a listener the click does nothing and the dialog stays open; otherwise the
        // dialog is dismissed before onAgree runs.
        if (listener != null) {
            dismiss();
            listener.onAgree();
        }
    }

    public void setListener(PrivacyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; the four ids match the views whose listeners are set in
        // onCreate.
        switch (v.getId()) {
            case R.id.tv_exit_app:
                exitApp();
                break;
            case R.id.tv_confirm_agree:
                confirmAgree();
                break;
            case R.id.tv_user_agreement:
                String userProtocolUrl = H5Url.Companion.getInstance().getUserProtocolUrl();
                showAgreement(userProtocolUrl, "用户协议");
                break;
            case R.id.tv_privacy_policy:
                String policyUrl = H5Url.Companion.getInstance().getPrivacyPolicyUrl();
                showAgreement(policyUrl, "隐私政策");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window background is transparent so only the layout's own drawing shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_privacy);
        setCanceledOnTouchOutside(false);

        findViewById(R.id.tv_exit_app).setOnClickListener(this);
        findViewById(R.id.tv_confirm_agree).setOnClickListener(this);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Returning false without calling super skips Dialog's default key-down handling for every
        // key.
        return false;
    }

    /**
     * 隐私弹窗监听回调
     */
    public interface PrivacyDialogListener {
        void onAgree();

        void onExit();
    }
}
