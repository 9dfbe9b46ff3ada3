package pl.selvalor.ks_aow.common.helper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.modelService.DeviceStatusResponse
import pl.selvalor.ks_aow.service.MobileApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Asks the vendor whether the non-Zebra device with this ANDROID_ID may use the app:
 * GET <vendorApiUrl>/app/devices/<androidId>, answered {"authorized": true|false}.
 * isNonZebraDeviceAuthorized gets true only for status 200 with authorized true; any other answer,
 * or a server that cannot be reached, gives false.
 */
class DeviceStatusApiHelper(androidId: String) {

    private val authorized = MutableLiveData<Boolean>()
    val isNonZebraDeviceAuthorized: LiveData<Boolean> = authorized

    init {
        MobileApiService().getDeviceStatus(CommonConsts.vendorApiUrl + "/app/devices/" + androidId)
            .enqueue(object : Callback<DeviceStatusResponse> {
                override fun onResponse(call: Call<DeviceStatusResponse>, response: Response<DeviceStatusResponse>) {
                    authorized.postValue(response.code() == 200 && response.body()?.authorized == true)
                }

                override fun onFailure(call: Call<DeviceStatusResponse>, t: Throwable) {
                    authorized.postValue(false)
                }
            })
    }
}
