/*
 * Exposes the API service's response and benchmark LiveData, so observers receive what
 * getItemsToVerify fetches. isValidUrl checks against the platform web URL pattern. deleteAllItems
 * runs the deletion on a new background thread, so its listener is called off the main thread.
 */
package pl.selvalor.ks_aow.ui.details

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import pl.selvalor.ks_aow.service.BenchmarkObject
import pl.selvalor.ks_aow.service.MobileApiService

class ScannedItemDetailsViewModel: ViewModel() {

    val scannedCode = MutableLiveData<String>()
    val apiService = MobileApiService()
    val response = apiService.response
    val benchmarkObject: MutableLiveData<BenchmarkObject> = apiService.benchmarkObject

    fun getItemsToVerify(url: String) {
        apiService.getItemsToVerifyStream(url)
    }

    fun isValidUrl(url: String): Boolean {
        return Patterns.WEB_URL.matcher(url).matches()
    }

    fun deleteAllItems(listener: (() -> Unit)?) {
        Thread(DeleteAllItemsRunnable(listener)).start()
    }
}
