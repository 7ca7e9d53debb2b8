/*
 * Non-instantiable holder that re-exports WebViewDelegate's visibility listener under this class's
 * name.
 */
package app.core.view;

import app.webview.WebViewDelegate;

public final class VisibilityManager {

    private VisibilityManager() {
    }

    /**
     * 主页面标签栏随网页显示或隐藏
     */
    public interface VisibilityListener extends WebViewDelegate.VisibilityListener {
    }
}
