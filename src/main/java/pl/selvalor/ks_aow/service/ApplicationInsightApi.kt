/*
 * Each call builds one JSON event from the enum names, the document's guid, the client id, the
 * current time and the extra properties, then hands it to one shared OkHttp client.
 */
package pl.selvalor.ks_aow.service

import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import pl.selvalor.ks_aow.common.CommonConsts
import java.io.IOException

/**
 * Sends usage statistics to the vendor: each event is POSTed as JSON to
 * <vendorApiUrl>/telemetry on a background thread. A failed send is only logged, so the caller
 * never waits for it or sees it fail.
 */
class ApplicationInsightApi {

    private val client = OkHttpClient()
    private val gson = Gson()

    fun sendStatisticDiagnostic(functionality: ApplicationFunctionality, operation: ApplicationOperation,
                                documentGuid: String, clientId: String?, properties: Map<String, String>) {
        // The catch also covers building the request, so a vendorApiUrl that does not parse as a
        // URL is only logged and never reaches the caller.
        try {
            // time is in epoch milliseconds, taken when the event is built rather than when it is
            // sent.
            val event = gson.toJson(mapOf(
                    "functionality" to functionality.name,
                    "operation" to operation.name,
                    "documentGuid" to documentGuid,
                    "clientId" to clientId,
                    "time" to System.currentTimeMillis(),
                    "properties" to properties))
            val request = Request.Builder()
                    .url(CommonConsts.vendorApiUrl + "/telemetry")
                    .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), event))
                    .build()
            // enqueue returns at once, and its callbacks run on OkHttp's threads.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "telemetry not sent: $e")
                }

                // Any HTTP status, errors included, ends here; closing the response frees its
                // connection.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "telemetry not sent: $e")
        }
    }

    companion object {
        private const val TAG = "ApplicationInsightApi"
    }
}
