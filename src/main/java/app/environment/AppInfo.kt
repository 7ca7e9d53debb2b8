/*
 * Supplies the app's version code, package name, display name and version name, and when
 * constructed copies them into PackageInfoPlugin's static fields so the Flutter side reads the
 * same values, with the integer code handed over as its decimal string.
 */
package app.environment

import android.content.Context
import com.huawei.hms.scankit.R
import app.module.ModuleMeta
import io.flutter.plugins.packageinfo.PackageInfoPlugin

class AppInfo(val context: Context) : ModuleMeta {


    override val code: Int
        get() = 10400200

    val packageName: String
        get() = context.packageName

    override val name: String
        get() = context.getString(R.string.app_name)

    val versionName: String
        get() = "1.4.2"

    init {
        PackageInfoPlugin.appName=this.name
        PackageInfoPlugin.version=versionName
        PackageInfoPlugin.versionCode=(this.code.toString())
        PackageInfoPlugin.packageName=packageName
    }
}
