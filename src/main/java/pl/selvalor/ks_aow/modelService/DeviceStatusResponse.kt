package pl.selvalor.ks_aow.modelService

import com.google.gson.annotations.SerializedName

/**
 * The vendor's answer whether a non-Zebra device may use the app.
 */
data class DeviceStatusResponse(
        @SerializedName("authorized") val authorized: Boolean?
)
