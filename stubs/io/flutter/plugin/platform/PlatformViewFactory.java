// Stand-in for the Flutter embedding's PlatformViewFactory (not the real engine): makes PlatformViews
// from the creation arguments Dart sends. The stand-in hands them on already decoded, so the codec is
// not kept.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * The codec is ignored; Flutter's factory keeps it for getCreateArgsCodec.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
