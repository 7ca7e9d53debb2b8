/*
 * A ModuleBridge carrying a module name and number; ModuleRegistry.findMeta returns the first one
 * registered.
 */
package app.module

interface ModuleMeta : ModuleBridge {

    // 模块名称
    val name: String

    // 模块编号
    val code: Int
}
