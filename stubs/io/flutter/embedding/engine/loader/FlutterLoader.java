// Stand-in for the Flutter embedding's FlutterLoader (not the real engine): no native library, only the bundle path.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /** Folder (under the app's assets) that holds the Dart bundle. */
    public String findAppBundlePath() {
        // Always this fixed name in this stub; Flutter's loader takes the folder from the app's
        // settings.
        return "flutter_assets";
    }
}
