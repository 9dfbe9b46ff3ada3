/*
 * Gson-mapped pair of a date string and a file name.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

data class IndexJson(
    @SerializedName("date")
    val date: String,
    @SerializedName("fileName")
    val fileName: String
)
