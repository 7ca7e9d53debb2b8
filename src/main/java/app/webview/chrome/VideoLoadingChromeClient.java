/*
 * Supplies the view WebView shows while a video buffers: a vertical LinearLayout with one centered
 * ProgressBar, built on the first request and reused after that.
 */
package app.webview.chrome;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class VideoLoadingChromeClient extends BaseChromeClient {

    public View loadingView;

    @Override
    public View getVideoLoadingProgressView() {
        // Built lazily on first use, because getActivity works only after attach has set the
        // delegate.
        if (loadingView == null) {
            final LinearLayout videoProgressContainer = new LinearLayout(getActivity());
            videoProgressContainer.setOrientation(LinearLayout.VERTICAL);

            final RelativeLayout.LayoutParams videoProgressParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // CENTER_IN_PARENT takes effect only when the container sits inside a RelativeLayout.
            videoProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoProgressContainer.setLayoutParams(videoProgressParams);

            final ProgressBar videoProgressBar = new ProgressBar(getActivity());
            final LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pbParams.gravity = Gravity.CENTER;
            videoProgressBar.setLayoutParams(pbParams);
            videoProgressContainer.addView(videoProgressBar);

            // The same instance is returned every time, and a View can have only one parent at
            // once.
            loadingView = videoProgressContainer;
        }
        return loadingView;
    }

}
