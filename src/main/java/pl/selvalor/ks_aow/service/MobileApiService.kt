package pl.selvalor.ks_aow.service

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import okhttp3.ResponseBody
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.model.dao.IndexObjectDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.helper.MatchedScanStoreHelper
import pl.selvalor.ks_aow.modelService.DeviceStatusResponse
import pl.selvalor.ks_aow.modelService.KowalResponse
import pl.selvalor.ks_aow.modelService.VersionInfoResponse
import pl.selvalor.ks_aow.pojo.IndexMapper
import pl.selvalor.ks_aow.pojo.IndexObject
import pl.selvalor.ks_aow.pojo.ItemsToVerifyMapper
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.pojo.ScannedItemMapper
import pl.selvalor.ks_aow.service.helper.MatchedScansDownloadHelper
import pl.selvalor.ks_aow.service.model.IndexJson
import pl.selvalor.ks_aow.service.model.ItemJson
import pl.selvalor.ks_aow.service.model.ItemsToVerifyJson
import pl.selvalor.ks_aow.service.model.JsonReaderObservable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.concurrent.thread

/**
 * Calls to the document server and the vendor's services. The document jobs post their outcome
 * to the LiveData below, from a background thread; the other calls are returned for the caller to
 * enqueue.
 */
class MobileApiService {

    private val gson = Gson()

    // Every call has an absolute address, so the base is only a required default.
    private val api: MobileApi = Retrofit.Builder()
        .baseUrl(CommonConsts.vendorApiUrl + "/")
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(MobileApi::class.java)

    // Callers read these both as properties and by getter calls, so the getters below are written
    // out and the properties' own getters get other JVM names.

    /** Outcome of getItemsToVerifyStream. */
    @get:JvmName("responseLiveData")
    val response = MutableLiveData<ResponseService>()

    /** Times of the last successful getItemsToVerifyStream. */
    @get:JvmName("benchmarkObjectLiveData")
    val benchmarkObject = MutableLiveData<BenchmarkObject>()

    /** Outcome of putScannedItems. */
    @get:JvmName("responseUploadLiveData")
    val responseUpload = MutableLiveData<ResponseService>()

    /** Outcome of getMatchedScans. */
    @get:JvmName("responseDownloadLiveData")
    val responseDownload = MutableLiveData<ResponseServiceDownload>()

    /** Percentage of the matched-scan files downloaded so far. */
    @get:JvmName("progressDownloadLiveData")
    val progressDownload = MutableLiveData<Int>()

    fun getResponse() = response
    fun getBenchmarkObject() = benchmarkObject
    fun getResponseUpload() = responseUpload
    fun getResponseDownload() = responseDownload
    fun getProgressDownload() = progressDownload

    /**
     * Downloads the documents at url (the scanned document address, a JSON array of documents),
     * stores each one with that url and posts response.
     */
    fun getItemsToVerifyStream(url: String) {
        thread {
            val errorDescription = try {
                val startedAt = System.currentTimeMillis()
                val answer = api.getItemsToVerify(url).execute()
                val body = answer.body()
                if (answer.code() != 200 || body == null) {
                    httpError(answer)
                } else {
                    val downloadedAt = System.currentTimeMillis()
                    body.use { storeItemsToVerify(url, it) }
                    benchmarkObject.postValue(BenchmarkObject(downloadedAt - startedAt, System.currentTimeMillis() - downloadedAt))
                    null
                }
            } catch (e: Exception) {
                describe(e)
            }
            response.postValue(ResponseService(errorDescription))
        }
    }

    private fun storeItemsToVerify(url: String, body: ResponseBody) {
        val mapper = ItemsToVerifyMapper()
        val itemsToVerifyDao = ItemsToVerifyDao()
        try {
            JsonReaderObservable<ItemsToVerifyJson>(ItemsToVerifyJson::class.java, gson, JsonReader(body.charStream()))
                .blockingForEach { json ->
                    val itemsToVerify = mapper.fromJson(json)
                    itemsToVerify.url = url
                    itemsToVerifyDao.insertItemsToVerify(itemsToVerify)
                }
        } finally {
            itemsToVerifyDao.close()
        }
    }

    /**
     * Sends the scans as a JSON array (PUT) and posts responseUpload.
     */
    fun putScannedItems(url: String, clientId: String?, items: Array<ScannedItem>) {
        try {
            val mapper = ScannedItemMapper()
            val scannedItems = items.map { mapper.toJson(it) }.toTypedArray()
            api.putScannedItems(clientId, url, scannedItems).enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    responseUpload.postValue(ResponseService(if (response.isSuccessful) null else httpError(response)))
                }

                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    responseUpload.postValue(ResponseService(describe(t)))
                }
            })
        } catch (e: Exception) {
            responseUpload.postValue(ResponseService(describe(e)))
        }
    }

    /**
     * Downloads the server's matched scans of the document at url (its address without the
     * query): the file list at url/matched-scans, then each file not stored yet, reporting
     * progressDownload. What arrived is stored and processed even when a file failed; then
     * responseDownload is posted.
     */
    fun getMatchedScans(url: String, clientId: String?, itemsToVerifyGuid: String) {
        api.getIndexes(clientId, "$url/matched-scans").enqueue(object : Callback<Array<IndexJson>> {
            override fun onResponse(call: Call<Array<IndexJson>>, response: Response<Array<IndexJson>>) {
                val indexes = response.body()
                if (response.code() != 200 || indexes == null) {
                    responseDownload.postValue(ResponseServiceDownload(httpError(response), null))
                } else {
                    thread { downloadMatchedScans(indexes, url, clientId, itemsToVerifyGuid) }
                }
            }

            override fun onFailure(call: Call<Array<IndexJson>>, t: Throwable) {
                responseDownload.postValue(ResponseServiceDownload(describe(t), null))
            }
        })
    }

    private fun downloadMatchedScans(indexJsons: Array<IndexJson>, url: String, clientId: String?, itemsToVerifyGuid: String) {
        try {
            val indexMapper = IndexMapper()
            val indexObjectDao = IndexObjectDao()
            // Files stored by an earlier download are not fetched again.
            val indexes = indexJsons.map { indexMapper.fromJson(it) }
                .filter { index -> index.fileName?.let { !indexObjectDao.isExist(it) } ?: false }
            indexObjectDao.close()
            MatchedScansDownloadHelper(indexes, { progressDownload.postValue(it) }) { downloadedIndexes, scans, error ->
                // The helper may finish on a callback thread; the database work gets its own.
                thread { storeMatchedScans(downloadedIndexes, scans, error, itemsToVerifyGuid) }
            }.getMatchedScans(url, clientId, itemsToVerifyGuid)
        } catch (e: Exception) {
            responseDownload.postValue(ResponseServiceDownload(describe(e), null))
        }
    }

    private fun storeMatchedScans(indexes: List<IndexObject>, scans: ArrayList<MatchedScan>, error: String?, itemsToVerifyGuid: String) {
        val result = try {
            val storeHelper = MatchedScanStoreHelper()
            storeHelper.insertScans(scans, indexes, itemsToVerifyGuid)
            ResponseServiceDownload(error, storeHelper.processMatchedScans(itemsToVerifyGuid))
        } catch (e: Exception) {
            ResponseServiceDownload(describe(e), null)
        }
        responseDownload.postValue(result)
    }

    fun getItems(url: String, clientId: String): Call<Array<ItemJson>> = api.getItems(clientId, url)

    fun getKowal(url: String, clientId: String): Call<KowalResponse> = api.getKowal(clientId, url)

    fun getVersionInfo(clientId: String, url: String): Call<VersionInfoResponse> = api.getVersionInfo(clientId, url)

    fun getDeviceStatus(url: String): Call<DeviceStatusResponse> = api.getDeviceStatus(url)

    private fun httpError(response: Response<*>) = "Serwer odpowiedział kodem ${response.code()}"

    private fun describe(t: Throwable) = t.localizedMessage ?: t.toString()

    companion object {
        /**
         * Subscription key (header Ocp-Apim-Subscription-Key) for the server at url. No key ships
         * with the app, so it is empty for every server.
         */
        fun getApiKeyForUrl(url: String): String = ""
    }
}
