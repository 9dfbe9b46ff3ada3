/*
 * Gson-mapped item awaiting verification: the product fields plus codes, expiry date, lot number,
 * quantity and delivery details, all strings except codes and quantity.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

/**
 * The generated equals and hashCode compare the codes array by reference, not by content, and
 * packageCode holds the JSON key package, a Kotlin keyword.
 */
data class ItemToVerifyJson(
    @SerializedName("itemToVerifyGuid")
    val itemToVerifyGuid: String,
    @SerializedName("itemGuid")
    val itemGuid: String,
    @SerializedName("blozNumber")
    val blozNumber: String,
    @SerializedName("codes")
    val codes: Array<String>,
    @SerializedName("name")
    val name: String,
    @SerializedName("form")
    val form: String,
    @SerializedName("dose")
    val dose: String,
    @SerializedName("package")
    val packageCode: String,
    @SerializedName("expiryDate")
    val expiryDate: String,
    @SerializedName("lotNumber")
    val lotNumber: String,
    @SerializedName("quantity")
    val quantity: Float,
    @SerializedName("deliveryGuid")
    val deliveryGuid: String,
    @SerializedName("deliveryNumber")
    val deliveryNumber: String,
    @SerializedName("deliveryDate")
    val deliveryDate: String,
    @SerializedName("ean")
    val ean: String
)
