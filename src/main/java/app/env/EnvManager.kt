/*
 * Holds one process-wide EnvManager, created lazily through a holder object, that forwards host,
 * token and header lookups to whichever EnvProvider was last set. Until setEnvProvider is called,
 * every lookup returns an empty string or a null header map.
 */
package app.env

class EnvManager private constructor() {
    companion object {
        @JvmStatic
        fun getInstance() = InstanceHolder.manager
    }

    private object InstanceHolder {
        val manager = EnvManager()
    }

    private var provider: EnvProvider? = null //提供者

    val headers: Map<String, String>?
        get() = provider?.headers

    val commitPage: String
        get() = headers?.get("metricalDataCommitPage").orEmpty() //数据提交页面

    val questionPage: String
        get() = headers?.get("questionPageTool").orEmpty() //问卷调查工具


    fun getHost(patientSN: String): String {
        return provider?.getHost(patientSN).orEmpty()
    }

    fun getToken(patientSN: String): String {
        return provider?.getToken(patientSN).orEmpty()
    }

    fun appendToken(patientSN: String, url: String): String {
        if (patientSN.isBlank() || url.isBlank()) return url
        // Only envType 4 gets token substitution; with no provider the left side is null, which
        // also returns the url unchanged.
        if (provider?.envType != 4) return url

        val token = getToken(patientSN)
        if (token.isNotEmpty()) {
            // Replaces every occurrence of the literal marker with the token.
            return url.replace("nbgy", token)
        }
        return url
    }

    fun setEnvProvider(envProvider: EnvProvider) {
        provider = envProvider
    }
}
