/*
 * Returns the code of the metadata ModuleRegistry finds, or null when it finds none.
 */
package app.util

import android.content.Context
import app.module.ModuleRegistry

object ConfigVersionHelper{
    /**
     * 获取当前模块元数据中的code
     */
    fun getConfigCode(context: Context): Int? {
        return ModuleRegistry.instance.findMeta()?.code
    }
}
