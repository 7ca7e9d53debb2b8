/*
 * Environment provider of type 4: its headers are UrlConfig.urls, and a patient SN maps to its
 * host through hospitalOf and to its token through groupOf.
 */
package app.h5

import app.env.EnvProvider
import app.serial.PatientSnMapper
import app.urls.UrlConfig

class H5UrlProvider: EnvProvider {
    override val envType: Int
        get() = 4

    override val headers: Map<String, String>
        get() = UrlConfig.urls

    override fun getHost(patientSN: String): String {
        return PatientSnMapper.instance.hospitalOf(patientSN)
    }

    override fun getToken(patientSN: String): String {
        return PatientSnMapper.instance.groupOf(patientSN)
    }
}
