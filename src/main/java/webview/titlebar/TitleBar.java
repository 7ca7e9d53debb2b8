/*
 * Binds the title bar views found in the wrapper, applies a TitleBarConfig to them and records
 * that config on the delegate's page parameters; the back view forwards taps to the delegate until
 * release drops it.
 */
package webview.titlebar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.webview.R;

import app.webview.WebViewDelegate;

public class TitleBar {

    public View bar;
    public View back;
    public TextView title;
    public WebViewDelegate delegate;

    public TitleBar(ViewGroup wrapper, WebViewDelegate delegate) {
        this.delegate = delegate;
        bar = wrapper.findViewById(R.id.jkwv_title_bar);
        back = wrapper.findViewById(R.id.jkwv_title_back);
        title = wrapper.findViewById(R.id.jkwv_title_text);
        // The delegate is read at tap time, so a tap after release, which nulls it, is ignored.
        back.setOnClickListener(v -> {
            if (this.delegate != null) {
                this.delegate.onBackPressed();
            }
        });
    }

    /**
     * null 时隐藏标题栏；所用配置即页面的 titleModel（返回键按其 catchBack 处理）
     */
    public void applyConfig(TitleBarConfig config) {
        if (delegate != null) {
            // Recorded before the null check, so a null config also clears the page's stored
            // model.
            delegate.webParam.titleModel = config;
        }
        if (config == null) {
            setTitleBarVisible(false);
            return;
        }
        title.setText(config.title);
        // A config without a left section keeps the back view visible; only left.show set to false
        // hides it.
        back.setVisibility(config.left == null || config.left.show ? View.VISIBLE : View.GONE);
        setTitleBarVisible(true);
    }

    public void setTitleBarVisible(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void release() {
        back.setOnClickListener(null);
        delegate = null;
    }
}
