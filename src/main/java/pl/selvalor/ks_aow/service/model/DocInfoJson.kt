/*
 * Gson-mapped record of the client identifier, application symbol, name and version, and document
 * version, each kept as a string.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.annotations.SerializedName

data class DocInfoJson(
    @SerializedName("clientId")
    val clientId: String,
    @SerializedName("appSymbol")
    val appSymbol: String,
    @SerializedName("appName")
    val appName: String,
    @SerializedName("appVersion")
    val appVersion: String,
    @SerializedName("docVersion")
    val docVersion: String
)
