package pl.selvalor.ks_aow.modelService

import com.google.gson.annotations.SerializedName

/**
 * The newest app version the vendor offers, e.g. "1.146".
 */
data class VersionInfoResponse(
        @SerializedName("version") val version: String?
)
