/*
 * Maps a patient serial number to two labels using its first two characters: one from
 * hospitalCodes and one from groupCodes. Both lookups share codeOf, which gives the same code for
 * both tables. A serial shorter than two characters, or a code missing from a table, gives an
 * empty string. Several listed codes also map to empty strings, so an empty result cannot tell an
 * unknown code from a listed one.
 */
package app.serial

class PatientSnMapper {

    companion object {
        @JvmStatic
        val instance = Holder.instance
    }

    private object Holder {
        val instance = PatientSnMapper()
    }

    // 患者sn 与 医院或诊所 关系映射表
    var hospitalCodes = mapOf(
        "01" to "",
        "02" to "",
        "03" to "",
        "04" to "",
        "05" to "",
        "06" to "",
        "07" to "",
        "08" to "",
        "09" to "",
        "10" to "",
        "11" to "ixsanex",
        "12" to "bei1",
        "13" to "pkufh",
        "21" to "pkufh",
        "22" to "pkuth",
        "23" to "nbfh",
        "24" to "wdrm",
        "25" to "nbnh",
        "26" to "nbhs",
        "27" to "nbyj",
        "28" to "nbjx",
        "29" to "wdrmn",
        "30" to "mdt",
        "31" to "hnjca",
        "32" to "hnjcb",
        "33" to "hnjcc",
        "40" to "xszhm",
        "41" to "t2dmgms001",
        "42" to "t2dmgms002",
        "43" to "t2dmgms003",
        "44" to "t2dmgms004",
        "45" to "t2dmgms005",
        "46" to "t2dmgms006",
        "47" to "t2dmgms007",
        "48" to "t2dmgms008"
    )

    // 患者sn 与 患者分组 关系映射表
    var groupCodes = mapOf(
        "01" to "",
        "02" to "",
        "03" to "",
        "04" to "",
        "05" to "",
        "06" to "",
        "07" to "",
        "08" to "",
        "09" to "",
        "10" to "",
        "11" to "nbgy",
        "12" to "nbgy",
        "13" to "nbgy",
        "21" to "preexperiment",
        "22" to "preexperiment",
        "23" to "preexperiment",
        "24" to "wdrm",
        "25" to "preexperiment",
        "26" to "preexperiment",
        "27" to "preexperiment",
        "28" to "preexperiment",
        "29" to "preexperiment",
        "30" to "t2dmgms",
        "31" to "t2dmgms",
        "32" to "t2dmgms",
        "33" to "t2dmgms",
        "40" to "nbgy",
        "41" to "nbgy",
        "42" to "nbgy",
        "43" to "nbgy",
        "44" to "nbgy",
        "45" to "nbgy",
        "46" to "nbgy",
        "47" to "nbgy",
        "48" to "nbgy"
    )

    // 取 sn 的前两位作为编码，不足两位时返回空串
    private fun codeOf(patientSN: String): String {
        // Examples: "2305" gives "23", "11" gives "11", and "7" or "" gives "".
        val length = patientSN.length
        if (length == 2) return patientSN
        if (length > 2) return patientSN.substring(0, 2)
        return ""
    }

    fun hospitalOf(patientSN: String): String {

        val code = codeOf(patientSN)
        // An empty code returns "" before any lookup. For example, "2305" looks up key "23" and
        // returns its value. A code that is not a key, such as "99", gives "".
        return if (code.isNotEmpty() && hospitalCodes.containsKey(code))
            hospitalCodes[code]!! else ""
    }

    fun groupOf(patientSN: String): String {

        val code = codeOf(patientSN)
        // Follows the same rule as hospitalOf, but uses groupCodes. Both tables list the same
        // keys, so a code found in one is found in the other.
        return if (code.isNotEmpty() && groupCodes.containsKey(code))
            groupCodes[code]!! else ""
    }
}
