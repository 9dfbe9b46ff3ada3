/*
 * Holds one matched scan as Gson reads it: the GUIDs that link it to its scanned item, item to
 * verify and request, plus an integer state, info text and a float quantity.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

data class MatchedScanJson(
        @SerializedName("correctedMatchedScanGuid") val correctedMatchedScanGuid: String,
        @SerializedName("itemsToVerifyGuid") val itemsToVerifyGuid: String,
        @SerializedName("matchedScanGuid") val matchedScanGuid: String,
        @SerializedName("scannedItemGuid") val scannedItemGuid: String,
        @SerializedName("itemToVerifyGuid") val itemToVerifyGuid: String,
        @SerializedName("state") val state: Int,
        @SerializedName("info") val info: String,
        @SerializedName("quantity") val quantity: Float
)
