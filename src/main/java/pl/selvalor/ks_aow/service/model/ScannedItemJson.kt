/*
 * Holds one scanned item as exchanged in JSON; every property carries a @SerializedName with the
 * same key, so Gson keeps those keys even if the Kotlin names change or are shrunk.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

/**
 * Only itemsToVerifyGuid, scannedItemGuid and quantity are declared non-null;
 * quantityBeforeCorrected is the one nullable Float.
 */
data class ScannedItemJson(
    @SerializedName("correctedMatchedScanGuid")
    val correctedMatchedScanGuid: String?,
    @SerializedName("correctedScannedItemGuid")
    val correctedScannedItemGuid: String?,
    @SerializedName("deliveryGuid")
    val deliveryGuid: String?,
    @SerializedName("expiryDate")
    val expiryDate: String?,
    @SerializedName("itemBlozNumber")
    val itemBlozNumber: String?,
    @SerializedName("itemGuid")
    val itemGuid: String?,
    @SerializedName("itemName")
    val itemName: String?,
    @SerializedName("itemsToVerifyGuid")
    val itemsToVerifyGuid: String,
    @SerializedName("lotNumber")
    val lotNumber: String?,
    @SerializedName("notes")
    val notes: String?,
    @SerializedName("quantity")
    val quantity: Float,
    @SerializedName("quantityBeforeCorrected")
    val quantityBeforeCorrected: Float?,
    @SerializedName("scannedCode")
    val scannedCode: String?,
    @SerializedName("scannedItemGuid")
    val scannedItemGuid: String,
    @SerializedName("userGuid")
    val userGuid: String?
)
