/*
 * A ModuleBridge carrying a module type number and string parameters; ModuleRegistry.findConfig
 * returns the first one registered.
 */
package app.module

interface ModuleConfig : ModuleBridge {
    
    // 模块类型
    val type: Int
    
    // 模块传入的参数
    val params: MutableMap<String, String>
}
