// Stand-in for the package_info plugin class of the Flutter embedding (not the real plugin): only the
// static fields the app writes at start and reads later.
package io.flutter.plugins.packageinfo;

public class PackageInfoPlugin {
    public static String appName;
    public static String version;
    public static String versionCode;
    public static String packageName;
}
