package inbody.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * The native view the InBody page embeds. Nothing in the app puts content in it, so it is an empty frame.
 */
public class InBodyPlatformView implements PlatformView {
    private final FrameLayout view;

    public InBodyPlatformView(BinaryMessenger messenger, Context context, Activity activity, ActivityPluginBinding binding, int viewId, Map<String, Object> creationParams) {
        view = new FrameLayout(context);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
    }
}
