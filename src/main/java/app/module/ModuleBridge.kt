package app.module

/**
 * What a module hands to [ModuleRegistry]: its configuration ([ModuleConfig]) or its description ([ModuleMeta]).
 */
interface ModuleBridge
