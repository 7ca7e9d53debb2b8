// Stand-in for the Flutter embedding's StandardMessageCodec (not the real engine): a type only; the
// stand-in passes Java objects through unencoded.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /**
     * Private in this stub; Flutter's constructor is public.
     */
    private StandardMessageCodec() {}
}
