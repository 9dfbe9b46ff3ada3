/*
 * Backs the document-verification screen. It tracks which locally stored document is current,
 * switches the view between choosing and editing a document, and sends downloads, uploads and
 * analytics through MobileApiService. The current document guid is recomputed from the first
 * undone document at construction and after every API response. That refresh also posts the mode
 * and title and notifies the activity tracker. Scans are uploaded to, and matched scans fetched
 * from, paths built from the document's stored URL, and the uploaded list is kept so it can later
 * be marked as sent. Activity time measured by the base class is posted to an application-wide
 * observable and added to the current document's stored duration on a worker thread.
 */
package pl.selvalor.ks_aow.ui.main

import android.os.Bundle
import android.util.Patterns

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import io.reactivex.Flowable

import java.net.URI
import java.util.Date

import kotlin.concurrent.thread

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.BuildConfig
import pl.selvalor.ks_aow.common.helper.ScannedCodeHelper
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerifyGlobalSettings
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.service.ApplicationFunctionality
import pl.selvalor.ks_aow.service.ApplicationOperation
import pl.selvalor.ks_aow.service.MobileApiService
import pl.selvalor.ks_aow.service.ResponseService
import pl.selvalor.ks_aow.service.ResponseServiceDownload
import pl.selvalor.ks_aow.service.helper.ApplicationInsightCustomValueHelper
import pl.selvalor.ks_aow.ui.common.AOWViewModel

/**
 * Passes an empty Bundle to the base class, so no saved arguments reach it.
 */
class ItemsToVerifyViewModel : AOWViewModel(Bundle()) {
    var isScanningByCameraEnabled = false
    val scannedCode = MutableLiveData<ScannedCode>()
    /**
     * Null whenever no undone document exists. Several methods return early in that case, but
     * closeDocument, isEnableAutoCommitForSingleScan and timeOfActivityForSingleItem require it to
     * be set.
     */
    var itemsToVerifyGuid: String? = null   //Guid obsługiwanego dokumentu
    var title = ""

    //api
    val apiService = MobileApiService()

    /**
     * These LiveData objects come from apiService, so the results of its requests surface here;
     * the init block observes this one to refresh the current document.
     */
    val response: MutableLiveData<ResponseService> = apiService.getResponse()

    val benchmarkObject = apiService.getBenchmarkObject()

    val responseUpload: MutableLiveData<ResponseService> = apiService.getResponseUpload()

    val responseDownload: MutableLiveData<ResponseServiceDownload> = apiService.getResponseDownload()
    val progressDownload: MutableLiveData<Int> = apiService.getProgressDownload()

    val modView = MutableLiveData<ItemsToVerifyModeView>()
    val activityTitle = MutableLiveData<String>()

    val versionName = BuildConfig.VERSION_NAME

    /**
     * Snapshot taken by uploadScannedItem; markUploadedScannedItemsAsUpload marks exactly these,
     * so scans added after the upload started stay unmarked.
     */
    var uploadedScannedItems: List<ScannedItem> = listOf()
    /**
     * Start times for the elapsed-seconds values in the sending and downloading reports; they are
     * stamped even when no request is made.
     */
    var uploadStartedAt: Date = Date()
    var downloadStartedAt: Date = Date()

    /**
     * Cached copy of the current document, replaced on each guid refresh; the sending and
     * downloading reports read it instead of querying the store.
     */
    var itemsToVerify: ItemsToVerify? = null

    /**
     * Kept so onCleared can detach it, because observeForever registrations are not removed by any
     * lifecycle.
     */
    private var timeOfActivityObserver: Observer<Int>? = null

    init {
        // Set synchronously so the mode has a value at once; the refresh below uses postValue,
        // which lands later on the main thread.
        modView.value = ItemsToVerifyModeView.ChooseDocument
        updateItemsToVerifyGuid()
        // Observed forever because a view model has no lifecycle owner; any API response may have
        // added or finished a document, so the guid, mode and title are recomputed.
        response.observeForever {
            updateItemsToVerifyGuid()
        }

        if (itemsToVerifyGuid != null){
            val database = ItemsToVerifyDao()
            itemsToVerify = database.getByGuid(itemsToVerifyGuid!!)
            database.close()

            notifyApplicationAboutOppeningDocument()
        }

            // Each reported span is added to the stored duration of whichever document is current
            // when it arrives. This runs on a worker thread because it reads and writes the
            // database. It is removed when this view model is cleared.
            timeOfActivityObserver = Observer<Int> {
                    itemTimeActivity ->
                thread {
                    itemsToVerifyGuid?.let {
                        val itemsToVerifyDatabase = ItemsToVerifyDao()
                        val itemToVerify = itemsToVerifyDatabase.getByGuid(it)
                        ItemsToVerifyGlobalSettings.itemsVisible = itemToVerify?.itemsVisible ?: false
                        itemToVerify?.let {item ->
                            item.duration += itemTimeActivity
                            itemsToVerifyDatabase.updateItemsToVerify(item)
                        }
                        itemsToVerifyDatabase.close()
                    }
                }
            }
            // If the application instance or its observables are null, no observer is attached and
            // activity time is not accumulated.
            AOWApplication.appInstance?.commonObservables?.timeOfActivityForDocument?.observeForever(timeOfActivityObserver!!)
    }

    override fun onCleared() {
        timeOfActivityObserver?.let { AOWApplication.appInstance?.commonObservables?.timeOfActivityForDocument?.removeObserver(it) }
        super.onCleared()
    }

    fun getScannedItemsToUpload(): List<ScannedItem> {
        if (itemsToVerifyGuid == null){
            return listOf()
        }
        val scannedItemDao = ScannedItemDao()
        // Returns an empty list both when no document is current and when the query yields null.
        val scannedItems = scannedItemDao.scannedItemsToUpload(itemsToVerifyGuid!!)
        scannedItemDao.close()
        return scannedItems ?: listOf()
    }

    /**
     * Returns null rather than an empty stream when no document is current, so callers must handle
     * both.
     */
    fun getFlowableScannedItemsToUpload(): Flowable<List<ScannedItem>>? {
        if (itemsToVerifyGuid == null){
            return null
        }
        val scannedItemDao = ScannedItemDao()
        val flowable = scannedItemDao.flowableScannedItemsToUpload(itemsToVerifyGuid!!)
        scannedItemDao.close()
        return flowable
    }

    fun getItemsToVerify(url: String){
        // Only starts the request; the outcome is delivered through apiService's LiveData, not
        // returned.
        apiService.getItemsToVerifyStream(url)
    }

    fun isValidUrl(url: String): Boolean {
        // matches() requires the whole string to fit Android's WEB_URL pattern, not just a
        // substring.
        return Patterns.WEB_URL.matcher(url).matches()
    }

    fun canProcessCode(scannedCode: String): Boolean {
        // Delegates with the current guid, which may be null when no document is open.
        return ScannedCodeHelper().canProcessCode(itemsToVerifyGuid, scannedCode)
    }

    /**
     * Requires a current guid; returns false when the document is not found or its flag is null.
     */
    fun isEnableAutoCommitForSingleScan():Boolean{
        val databaseIDao = ItemsToVerifyDao()
        val idao = ItemsToVerifyDao()
        val itemToVerify =  idao.getByGuid(itemsToVerifyGuid!!)
        databaseIDao.close()
        idao.close()
        return itemToVerify?.singleScanCommit ?: false
    }

    fun deleteAllItems(listener:(() -> Unit)?){
        // Runs on a worker thread and invokes the listener on that same thread, so the listener
        // must post any UI work.
        thread {
            val itemsToVerifyDao = ItemToVerifyDao()
            itemsToVerifyDao.deleteAllItems()
            itemsToVerifyDao.close()
            listener?.invoke()
        }
    }

    /**
     * Makes the first undone document current. It uses postValue because it runs on the main
     * thread from init and the response observer, and on a worker thread from closeDocument.
     */
    private fun updateItemsToVerifyGuid(){
        val itemsToVerifyListDao = ItemsToVerifyDao()
        val undoneItemsToVerifyList = itemsToVerifyListDao.getUndoneItemsToVerifies()
        if (undoneItemsToVerifyList != null && undoneItemsToVerifyList.isNotEmpty()){
            itemsToVerifyGuid = undoneItemsToVerifyList.first().guid
        } else {
            itemsToVerifyGuid = null
        }
        itemsToVerifyListDao.close()

        if (itemsToVerifyGuid != null) {
            modView.postValue(ItemsToVerifyModeView.EditDocument)
            val itemsToVerifyDao = ItemsToVerifyDao()
            val itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid!!)
            itemsToVerifyDao.close()
            this.itemsToVerify = itemsToVerify
            if (itemsToVerify != null) {
                // A null description, or one that is blank after trimming, falls back to the fixed
                // literal title.
                if (itemsToVerify.description?.trim().isNullOrBlank()
                ) {
                    activityTitle.postValue("Dokument")
                } else {
                    activityTitle.postValue(itemsToVerify.description?.trim())
                }
            } else {
                activityTitle.postValue("Dokument")
            }

            notifyApplicationAboutOppeningDocument()
        } else {
            // No undone document remains, so the screen returns to choosing one with a scan prompt
            // title.
            activityTitle.postValue("Zeskanuj kod")
            modView.postValue(ItemsToVerifyModeView.ChooseDocument)
        }
    }

    fun uploadScannedItem(){
        uploadStartedAt = Date()

        if (itemsToVerifyGuid == null){
            return
        }
        val itemsToVerifyDao = ItemsToVerifyDao()
        val itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid!!)
        itemsToVerifyDao.close()

        var url = ""

        // A missing or empty URL leaves url empty, and the request below is then skipped.
        if (itemsToVerify != null && itemsToVerify.url!= null && itemsToVerify.url!!.count() > 0) {

            val itemsToVericyUrl = itemsToVerify.url!!
            val query = URI(itemsToVericyUrl).rawQuery

            // With no query, rawQuery is null and the suffix becomes "?null", so normally nothing
            // is removed.
            val baseURL = itemsToVericyUrl.removeSuffix("?$query")

            // For example, "base?k=v" becomes "base/scanned-items?k=v", and "base" becomes
            // "base/scanned-items".
            url = baseURL + "/scanned-items" + (if (query != null) "?$query" else "")
        }

        val scannedItemDao = ScannedItemDao()
        uploadedScannedItems = scannedItemDao.getAllScannedItemsTuUpload(itemsToVerifyGuid!!)
        scannedItemDao.close()

        // When no request is sent, no upload response arrives, although the snapshot above has
        // still been replaced.
        if (url.count() > 0){
            val clientId = if (itemsToVerify != null && itemsToVerify.docInfo != null) itemsToVerify.docInfo!!.clientId else null
            apiService.putScannedItems(url, clientId, uploadedScannedItems.toTypedArray())
        }
    }

    fun downloadMatchedScans(){
        downloadStartedAt = Date()

        if (itemsToVerifyGuid == null){
            return
        }
        val itemsToVerifyDao = ItemsToVerifyDao()
        val itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid!!)
        itemsToVerifyDao.close()

        var url = ""

        if (itemsToVerify != null && itemsToVerify.url!= null && itemsToVerify.url!!.count() > 0) {

            val itemsToVericyUrl = itemsToVerify.url!!
            val query = URI(itemsToVericyUrl).rawQuery

            // Matched scans use the URL with its query dropped: "base?k=v" becomes "base", and the
            // query is not reattached.
            url = itemsToVericyUrl.removeSuffix("?$query")
        }

        if (url.count() > 0){
            val clientId = if (itemsToVerify != null && itemsToVerify.docInfo != null) itemsToVerify.docInfo!!.clientId else null
            apiService.getMatchedScans(url, clientId, itemsToVerifyGuid!!)
        }
    }

    fun markUploadedScannedItemsAsUpload(){
        // Marks the snapshot from the last uploadScannedItem call, one item at a time, on a worker
        // thread.
        thread {
            val scannedItemDao = ScannedItemDao()
            for (item in uploadedScannedItems){
                scannedItemDao.markAsUploadScannedItem(item)
            }
            scannedItemDao.close()
        }
    }

    //region - close document
    fun closeDocument(){
        // The order matters. The report and notice read the document before it is deleted, and the
        // refresh afterwards selects the next undone document or returns to choosing one. A
        // current guid is required.
        thread {
            reportDocumentClosing()
            notifyApplicationAboutClosingDocument()

            val itemsToVerifyDao = ItemsToVerifyDao()

            itemsToVerifyDao.deleteItemsToVerify(itemsToVerifyGuid!!)
            itemsToVerifyDao.close()
            updateItemsToVerifyGuid()
        }
    }

    fun notifyApplicationAboutOppeningDocument(){
        itemsToVerifyGuid?.let {
            val itemsToVerifyDao = ItemsToVerifyDao()
            val document = itemsToVerifyDao.getByGuid(it)
            itemsToVerifyDao.close()
            if (document != null) {
                AOWApplication.appInstance?.activityTracker?.notifyOpenDocument(document)
            }
        }
    }

    fun notifyApplicationAboutClosingDocument(){
        AOWApplication.appInstance?.activityTracker?.notifyCloseDocument()
    }
    //endregion

    //region - Analityc reports

    fun reportDocumentOpenning() {
        if (itemsToVerifyGuid != null) {

            val applicationInsightApi = AOWApplication.appInstance?.applicationInsightApi

            val itemsToVerifyDao = ItemsToVerifyDao()
            // let runs even when the lookup returns null, so commonValues and the client id then
            // receive null.
            itemsToVerifyDao.getByGuid(itemsToVerifyGuid!!).let {
                itemsToVerifyDao.close()

                val properties = ApplicationInsightCustomValueHelper().commonValues(it)
                properties["SposobSkanowania"] = if (isScanningByCameraEnabled) "Kamera" else "Skaner"
                applicationInsightApi?.sendStatisticDiagnostic(
                    ApplicationFunctionality.Scaner,
                    ApplicationOperation.OpeningDocument,
                    itemsToVerifyGuid!!,
                    it?.docInfo?.clientId, properties)
            }
        }
    }

    fun reportDocumentClosing(){
        if (itemsToVerifyGuid != null) {

            val applicationInsightApi = AOWApplication.appInstance?.applicationInsightApi

            val itemsToVerifyDao = ItemsToVerifyDao()
            val document =  itemsToVerifyDao.getByGuid(itemsToVerifyGuid!!)

            itemsToVerifyDao.close()

            val properties = ApplicationInsightCustomValueHelper().commonValues(document)
            properties["SposobSkanowania"] = if (isScanningByCameraEnabled) "Kamera" else "Skaner"

            // Requires the document to exist. The per-item time divides its stored duration,
            // accumulated by the activity observer, and is truncated to whole units.
            val timeOfActivityForSingleItem = this.timeOfActivityForSingleItem(document!!).toInt()
            properties["CzasObslugiPojedynczejSztuki"] = timeOfActivityForSingleItem.toString()

            applicationInsightApi?.sendStatisticDiagnostic(
                ApplicationFunctionality.Scaner,
                ApplicationOperation.ClosingDocument,
                itemsToVerifyGuid!!,
                document.docInfo?.clientId, properties)
        }
    }

    fun reportSendingScans(responseTime: Date, isSuccess: Boolean){
        if (itemsToVerify != null) {
            val applicationInsightApi = AOWApplication.appInstance?.applicationInsightApi

            val properties = ApplicationInsightCustomValueHelper().commonValues(itemsToVerify)

            // Elapsed whole seconds through integer division: an upload started 5500 ms ago gives
            // 5. A negative result, which occurs if the clock moved backwards, is clamped to 0.
            val commitTime = (Date().time - uploadStartedAt.time)/1000
            val commitCorrectedTime = if (commitTime < 0) 0 else commitTime

            // Seconds since the given response time, clamped the same way.
            val responseCorrectedTime = (Date().time - responseTime.time)/1000
            val correctedTime = if (responseCorrectedTime < 0) 0 else responseCorrectedTime

            properties["Czas"] = commitCorrectedTime.toString()
            properties["CzasPrzetwarzania"] = correctedTime.toString()
            properties["Sukcess"] = isSuccess.toString()

            applicationInsightApi?.sendStatisticDiagnostic(
                ApplicationFunctionality.Scaner,
                ApplicationOperation.SendingScans,
                itemsToVerify!!.guid ?: "",
                itemsToVerify!!.docInfo?.clientId, properties)
        }
    }

    fun reportDownloadingScans(responseTime: Date, isSuccess: Boolean){
        if (itemsToVerify != null) {
            val applicationInsightApi = AOWApplication.appInstance?.applicationInsightApi

            val properties = ApplicationInsightCustomValueHelper().commonValues(itemsToVerify)

            // Same calculation as the sending report, measured from downloadStartedAt.
            val commitTime = (Date().time - downloadStartedAt.time)/1000
            val commitCorrectedTime = if (commitTime < 0) 0 else commitTime

            val responseCorrectedTime = (Date().time - responseTime.time)/1000
            val correctedTime = if (responseCorrectedTime < 0) 0 else responseCorrectedTime

            properties["Czas"] = commitCorrectedTime.toString()
            properties["CzasPrzetwarzania"] = correctedTime.toString()
            properties["Sukcess"] = isSuccess.toString()

            applicationInsightApi?.sendStatisticDiagnostic(
                ApplicationFunctionality.Scaner,
                ApplicationOperation.DownloadingScans,
                itemsToVerify!!.guid ?: "",
                itemsToVerify!!.docInfo?.clientId, properties)
        }
    }

    //endregion

    fun timeOfActivityForSingleItem(itemsToVerify: ItemsToVerify):Float{
        // Duration divided by the summed scan quantities, with null quantities counted as 0. For
        // example, 300 over quantities 2, 3 and null gives 60. A zero total makes the float
        // division return Infinity or NaN.
        val duration = itemsToVerify.duration.toFloat()

        val scannedItemDao = ScannedItemDao()
        val allScannedItems = scannedItemDao.getAllScannedItems(itemsToVerifyGuid!!)
        scannedItemDao.close()
        var allItemsCount = 0f
        for (item in allScannedItems){
            allItemsCount += item.quantity ?: 0f
        }
        return duration/allItemsCount
    }

    //region - Time tracker
    override fun startTrackTime() {
        super.startTrackTime()
    }


    override fun stopTrackTime() {
        // Posts only the time added by this stop. For example, a before value of 120 and an after
        // value of 150 posts 30, which the init observer adds to the current document's duration.
        val timeBefore = timeOfActivity

        super.stopTrackTime()

        val timeAfter = timeOfActivity

        val time = timeAfter - timeBefore

        AOWApplication.appInstance?.commonObservables?.timeOfActivityForDocument?.postValue(time.toInt())
    }
    //endregion
}
