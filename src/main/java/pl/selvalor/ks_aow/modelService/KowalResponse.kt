package pl.selvalor.ks_aow.modelService

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a Kowal check of a scanned pack: result false means the check failed,
 * and message says why.
 */
data class KowalResponse(
        @SerializedName("result") val result: Boolean?,
        @SerializedName("message") val message: String?
)
