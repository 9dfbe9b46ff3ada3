/*
 * Gson-mapped product item in which every field is a string.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

/**
 * Since package is a Kotlin keyword, itemPackage carries the JSON key "package" through its
 * annotation.
 */
data class ItemJson(
    @SerializedName("blozNumber")
    val blozNumber: String,
    @SerializedName("dose")
    val dose: String,
    @SerializedName("ean")
    val ean: String,
    @SerializedName("form")
    val form: String,
    @SerializedName("itemGuid")
    val itemGuid: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("package")
    val itemPackage: String
)
