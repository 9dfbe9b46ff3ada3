package pl.selvalor.ks_aow.common

import androidx.lifecycle.MutableLiveData
import pl.selvalor.ks_aow.modelService.KowalResults
import pl.selvalor.ks_aow.pojo.Item

/**
 * Values shared across the app, held once by AOWApplication.commonObservables.
 */
class CommonVariables {
    /**
     * Item found on the server for a scanned code (ItemsApiHelper), or null when none was found.
     */
    val itemsResponse = MutableLiveData<Item>()

    /**
     * Result of the Kowal check of a scanned code (KowalApiHelper).
     */
    val kowalResponse = MutableLiveData<KowalResults>()

    /**
     * Each span of activity time, to be added to the open document's duration.
     */
    val timeOfActivityForDocument = MutableLiveData<Int>()

    /**
     * Serial number of a Zebra device (SerialNumberHelper); empty until it is known.
     */
    var serialNumber: String = ""
}
