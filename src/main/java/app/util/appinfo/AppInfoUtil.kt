/*
 * Reads the app's package name from a Context and builds fully qualified class names from it.
 */
package app.util.appinfo

import android.content.Context

object AppInfoUtil {
    /**
     * 获取包名
     * @param context: 上下文
     * return: 包名
     */
    @JvmStatic
    fun getPackageName(context: Context): String {
        return context.packageName
    }

    /*
    取得完整的类名
     */

    @JvmStatic
    fun qualifyName(context: Context, name: String): String {
        // E.g. package "a.b" and name "Main" give "a.b.Main".
        return "${getPackageName(context)}.${name}"
    }
}
