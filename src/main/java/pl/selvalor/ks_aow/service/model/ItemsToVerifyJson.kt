/*
 * Describes one verification request for Gson: its document info, an array of items to verify, and
 * the flags and option strings that go with them.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields from the SerializedName keys, so the JSON key "items" lands in
 * itemToVerifies. The generated data-class equality compares that array by reference, not by its
 * contents.
 */
data class ItemsToVerifyJson(
        @SerializedName("aiGroupId") val aiGroupId: String?,
        @SerializedName("correctionEnabled") val correctionEnabled: Boolean?,
        @SerializedName("enableKowal") val enableKowal: Boolean?,
        @SerializedName("itemsToVerifyGuid") val itemsToVerifyGuid: String,
        @SerializedName("itemsVisible") val itemsVisible: Boolean,
        @SerializedName("deliveryVisible") val deliveryVisible: Boolean,
        @SerializedName("useItemsDictionary") val useItemsDictionary: String,
        @SerializedName("optionalExpiryDate") val optionalExpiryDate: String,
        @SerializedName("optionalLotNumber") val optionalLotNumber: String,
        @SerializedName("description") val description: String,
        @SerializedName("singleScanCommit") val singleScanCommit: Boolean,
        @SerializedName("docInfo") val docInfo: DocInfoJson,
        @SerializedName("items") val itemToVerifies: Array<ItemToVerifyJson>
)
