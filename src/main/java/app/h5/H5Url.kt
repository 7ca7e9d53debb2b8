/*
 * Builds H5 page URLs from URL templates held in a module configuration, filling a placeholder
 * with a hospital key derived from the current patient SN. One shared instance is reached through
 * the companion's instance property. buildUrl reads the SN from Flutter's shared preferences and
 * looks up the template by key. It then substitutes the placeholder and, for environment type 4,
 * also rewrites the nbgy segment with the patient's group value.
 */
package app.h5

import android.text.TextUtils
import app.storage.PrefsStore
import app.module.ModuleConfig
import app.module.ModuleRegistry
import app.serial.PatientSnMapper
import com.quanovo.ysjk.BaseApplication
import org.json.JSONException
import org.json.JSONObject

class H5Url  {

    private var config: ModuleConfig? = null

    private object SingletonHolder {
        private val instance = H5Url()

        fun getInstance(): H5Url {
            return instance
        }
    }

    fun getEnvType(): Int {
        if (config == null) {
            // The configuration is fetched from ModuleRegistry on first use and cached in this
            // field, which both getters share.
            config = ModuleRegistry.instance.findConfig()
        }
        return config!!.type
    }

    fun getEnvProps(): Map<String, String> {
        if (config == null) {
            config = ModuleRegistry.instance.findConfig()
        }
        return config!!.params
    }

    fun buildUrl(envKey: String): String {
        val envProps = getEnvProps()
        val loginUserInfo = PrefsStore.getString("flutter.login", BaseApplication.appContext(), "FlutterSharedPreferences")
        var patientSn = ""
        // With no stored login JSON, the SN comes from the separate patient_SN preference.
        // Otherwise it is the login JSON's patientSn field, and a parse failure leaves it empty.
        if (TextUtils.isEmpty(loginUserInfo)) {
            patientSn = PrefsStore.getString("flutter.patient_SN", BaseApplication.appContext(), "FlutterSharedPreferences")!!
        } else {
            try {
                val jsonObject = JSONObject(loginUserInfo)
                patientSn = jsonObject.get("patientSn").toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        var urlTemplate = envProps[envKey]
        // 用患者SN对应的值替换占位符
        urlTemplate = if (patientSn.isNotEmpty()) {
            // An empty SN puts the literal ixsanex in place of the placeholder instead of a
            // looked-up key.
            val hospitalKey = PatientSnMapper.instance.hospitalOf(patientSn)
            urlTemplate!!.replace("\${ixsanex}", hospitalKey)
        } else {
            urlTemplate!!.replace("\${ixsanex}", "ixsanex")
        }
        // 环境类型为4时替换nbgy
        if (getEnvType() == 4) {
            val groupValue = PatientSnMapper.instance.groupOf(patientSn)
            if (groupValue.isNotEmpty()) {
                urlTemplate = urlTemplate.replace("nbgy", groupValue)
            }
        }
        return urlTemplate
    }

    fun getMainPageUrl(): String {
        return buildUrl("mainH5Page")
    }

    fun getUserProtocolUrl(): String {
        return buildUrl("user_protocol")
    }

    fun getPrivacyPolicyUrl(): String {
        return buildUrl("privacy_policy")
    }

    companion object {
        val instance: H5Url
            get() {
                return SingletonHolder.getInstance()
            }
    }


}
