/*
 * Fetches the latest app version from the vendor API and compares it with the installed version
 * name. getAppVersionInfo returns LiveData immediately and fills it later from the asynchronous
 * Retrofit callback, with an empty string on network failure. That string can then be passed to
 * isNewerVersionAvailable.
 */
package pl.selvalor.ks_aow.common.helper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import pl.selvalor.ks_aow.BuildConfig
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.modelService.VersionInfoResponse
import pl.selvalor.ks_aow.service.MobileApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VersionInfoHelper {

    val apiService = MobileApiService()

    fun getAppVersionInfo(): LiveData<String>{
        val version = MutableLiveData<String>()
        var versionText: String? = ""
        val call =
            apiService.getVersionInfo(
                "",
                CommonConsts.vendorApiUrl + "/app/version"
            )

            call.clone().enqueue(object : Callback<VersionInfoResponse> {
            override fun onResponse(
                call: Call<VersionInfoResponse>,
                response: Response<VersionInfoResponse>
            ) {
                // Any other status posts nothing, so observers get no value for that request.
                if (response.code() == 200) {
                    versionText = response.body()!!.version
                    version.postValue(versionText!!)
                }
            }

            override fun onFailure(call: Call<VersionInfoResponse>, t: Throwable) {
                versionText = ""
                version.postValue(versionText!!)
            }
        })
        return version
    }

    /**
     * Compares only the first two dot-separated parts, as integers. API 2.0 against installed 1.9
     * gives true, and 1.4 against 1.3 gives true. 1.3.5 against 1.3.0 gives false, because a third
     * part is ignored.
     */
    fun isNewerVersionAvailable(appVersionFromApi: String): Boolean{
        val versionFromApi = appVersionFromApi.split(".")
        // version of the installed application
        val installedVersion = BuildConfig.VERSION_NAME.split(".")
        if(versionFromApi.size < 2 || installedVersion.size < 2)
            return false

        val major = versionFromApi[0].toIntOrNull()
        val minor = versionFromApi[1].toIntOrNull()
        val majorInstalled = installedVersion[0].toIntOrNull()
        val minorInstalled = installedVersion[1].toIntOrNull()
        if(major == null || majorInstalled == null)
            return false
        if(major > majorInstalled){
            return true
        }else{
            if(major < majorInstalled)
                return false
            // When the majors are equal and either minor part cannot be parsed, no update is
            // reported.
            if(minor == null || minorInstalled == null)
                return false

            if(minor > minorInstalled)
                return true
        }
        return false

    }

}
