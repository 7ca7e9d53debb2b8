/*
 * One shared registry of ModuleBridge objects, looked up by the interface each one implements.
 */
package app.module

import java.util.ArrayList

class ModuleRegistry  {

    companion object {
        
        @JvmStatic
        val instance = Holder.instance
    }

    private object Holder {
        val instance = ModuleRegistry()
    }

    private val modules: MutableList<ModuleBridge> = ArrayList()

    fun register(vararg moduleBridges: ModuleBridge) {
        modules.addAll(moduleBridges)
    }

    /**
     * Returns the first registered bridge that implements ModuleConfig, or null if none does;
     * later matches are ignored.
     */
    fun findConfig(): ModuleConfig? {

        var config: ModuleConfig? = null
        for(m in modules) {

            if (m is ModuleConfig) {

                config = m
                break
            }
        }

        return config
    }

    /**
     * Uses the same first-match rule for ModuleMeta. An object that implements both interfaces can
     * be returned by both methods.
     */
    fun findMeta(): ModuleMeta? {

        var meta: ModuleMeta? = null
        for (m in modules) {

            if (m is ModuleMeta) {

                meta = m
                break
            }
        }

        return meta
    }
}
