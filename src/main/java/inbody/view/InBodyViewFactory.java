/*
 * Builds the native Android views that Flutter embeds under the "inbody" view type, passing the
 * plugin's messenger, application context, activity and activity binding into each one.
 */
package inbody.view;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class InBodyViewFactory extends PlatformViewFactory {
    @NonNull
    public final BinaryMessenger messenger;
    @NonNull
    public final Context context;
    @NonNull
    public final Activity activity;
    public ActivityPluginBinding binding;

    public InBodyViewFactory(@NonNull BinaryMessenger messenger, @NonNull Context context, @NonNull Activity activity, @NonNull ActivityPluginBinding binding) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.context = context;
        this.activity = activity;
        this.binding = binding;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Creation params arrive decoded by StandardMessageCodec and are passed on as a map, and
        // each view gets the factory's stored context rather than the one passed to create.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new InBodyPlatformView(messenger, this.context, activity,  binding, viewId, creationParams);
    }
}
