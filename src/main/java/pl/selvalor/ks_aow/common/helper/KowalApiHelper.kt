/*
 * Sends a scanned code to a remote verification endpoint and records the verdict. getKowal finds
 * the document by GUID and builds a URL from the stored address plus the Base64-encoded scanned
 * code. On a 200 reply it posts the result to the kowalResponse LiveData shared through
 * CommonVariables, then saves the verdict on the ScannedItem. The init block registers a permanent
 * observer on that LiveData, which shows an error dialog and plays a tone whenever the verdict is
 * negative and has a message.
 */
package pl.selvalor.ks_aow.common.helper

import android.util.Base64
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.common.CommonVariables
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.modelService.KowalResponse
import pl.selvalor.ks_aow.modelService.KowalResults
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.service.MobileApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KowalApiHelper(commonVariables: CommonVariables) {
    val apiService: MobileApiService
    val kowalResponse: MutableLiveData<KowalResults>

    init {
        apiService = MobileApiService()
        kowalResponse = commonVariables.kowalResponse

        // observeForever is never removed here, so each constructed helper adds its own observer
        // to the shared LiveData.
        this.kowalResponse.observeForever {
            val app = AOWApplication.appInstance
            val currentActivity = app?.currentActivity()

            // A failed request posts KowalResults with a null response; result is then null rather
            // than false, so no dialog is shown.
            if (it.response?.result == false) {
                val text = it.response?.message

                if (text?.isNotEmpty() == true) {
                    // The dialog needs a foreground activity, so without one the error is neither
                    // shown nor sounded.
                    if (currentActivity != null) {
                        DialogHelper().showErrorDialog("Kowal", it.response?.message!!, AOWApplication.appInstance?.currentActivity()!!)
                        ToneGeneratorHelper().startErrorTone()
                    }
                }
            }
        }
    }

    fun getKowal(itemsToVerifyGuid: String?, scannedItem: ScannedItem) {
        if (itemsToVerifyGuid == null) return

        val itemsToVerifyDao = ItemsToVerifyDao()
        val itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid)

        val url = if (itemsToVerify != null) {
            val url = itemsToVerify.url
            if (url?.isNotEmpty() == true) {
                val address = url.substringBefore("stocks")
                val code = scannedItem.scannedCode ?: ""
                // The code is turned into UTF-8 bytes and Base64 text, so any characters it holds
                // can go into a URL path segment.
                val base64EncodedCode =
                        Base64.encode(code.toByteArray(), Base64.DEFAULT).toString(Charsets.UTF_8)
                            address + "stocks/kowal/" + base64EncodedCode
            } else {
                ""
            }
        } else {
            ""
        }

        // No stored address means no request and nothing posted.
        if (url.isNotEmpty()) {
            val clientId = itemsToVerify?.docInfo?.clientId ?: ""
            apiService.getKowal(url, clientId).clone().enqueue(object : Callback<KowalResponse> {
                override fun onResponse(call: Call<KowalResponse>, response: Response<KowalResponse>) {
                    // Replies other than 200 post nothing, so observers are not told about them.
                    if (response.code() == 200) {
                        val responseBody = response.body()!!

                        // The result is posted before the database update starts, so observers may
                        // see it before it is saved.
                        GlobalScope.launch(Dispatchers.IO) {
                            kowalResponse.postValue(KowalResults(responseBody, scannedItem))
                            updateKowalInforation(scannedItem, responseBody)
                        }
                    }
                }

                override fun onFailure(call: Call<KowalResponse>, t: Throwable) {
                    // The scanned item is still passed on a failure, so observers can tell which
                    // scan went unanswered.
                    kowalResponse.postValue(KowalResults(null, scannedItem))
                }
            })
        }
    }

    /**
     * Copies the verdict and message onto the scanned item and saves it on a new background
     * thread; the caller's scannedItem object is changed as well.
     */
    fun updateKowalInforation(scannedItem: ScannedItem, kowalResponse: KowalResponse) {
        val t = Thread {
            val scannedItemDao = ScannedItemDao();
            scannedItem.kowalVerificationResult = kowalResponse.result;
            scannedItem.kowalVerificationMessage = kowalResponse.message;
            scannedItemDao.updateScannedItem(scannedItem, true);
            scannedItemDao.close();
        }

        t.start()
    }
}
