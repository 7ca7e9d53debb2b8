/*
 * Supplies per-patient hosts and tokens, plus shared headers, to EnvManager.
 */
package app.env

interface EnvProvider {
    val envType: Int
    fun getHost(patientSN: String): String
    fun getToken(patientSN: String): String
    val headers: Map<String, String>
}
