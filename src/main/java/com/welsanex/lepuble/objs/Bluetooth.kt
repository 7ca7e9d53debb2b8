/*
 * Maps an advertised device name to a model number by its first word.
 */
package com.welsanex.lepuble.objs

/** Device models told apart by the advertised name ("ER1 0780" → ER1); 0 for anything else. */
object Bluetooth {
    const val MODEL_ER1 = 7
    const val MODEL_DUOEK = 8
    const val MODEL_VBEAT = 16

    /**
     * With no space, the whole name is compared; a null name gives 0, and matching is
     * case-sensitive.
     */
    @JvmStatic
    fun getDeviceModel(name: String?): Int = when (name?.substringBefore(' ')) {
        "ER1" -> MODEL_ER1
        "DuoEK" -> MODEL_DUOEK
        "VBeat" -> MODEL_VBEAT
        else -> 0
    }
}
