// Stand-in for the Flutter embedding's RenderMode (not the real engine): the stand-in FlutterView draws
// nothing, so every mode hosts the same view.
package io.flutter.embedding.android;

public enum RenderMode {
    surface,
    texture,
    image
}
