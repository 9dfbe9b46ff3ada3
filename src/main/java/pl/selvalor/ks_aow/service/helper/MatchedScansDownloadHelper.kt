/*
 * Downloads matched scans for a list of index files, one request at a time, and hands back the
 * merged result. The public getMatchedScans builds an API client, then the private loop fetches
 * the head of the mutable indexes list through the per-request overload. That request's callback
 * removes the head, records the outcome, reports progress and recurses. Counters and result lists
 * live on the instance and are only appended to. The completion handler fires once the list is
 * empty, possibly from an IO worker thread.
 */
package pl.selvalor.ks_aow.service.helper

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import pl.selvalor.ks_aow.pojo.IndexObject
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.MatchedScanMapper
import pl.selvalor.ks_aow.service.MobileApi
import pl.selvalor.ks_aow.service.MobileApiService
import pl.selvalor.ks_aow.service.model.MatchedScanJson

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Url

class MatchedScansDownloadHelper(indexes:List<IndexObject>,
                                 private val progressHandler:(progres:Int) -> Unit,
                                 private val complationHandler:(indexes:List<IndexObject>, scans:ArrayList<MatchedScan>, error:String?) -> Unit) {

    /**
     * Mutable copy drained from the front as each download finishes; its size at the start gives
     * the progress denominator.
     */
    private var indexes = indexes.toMutableList()
    /**
     * Holds only the most recent error; a later success does not clear it.
     */
    private var errorMessage:String? = null
    private var countOfAllIndexes = 0
    private var index = 0
    private var allIndexes = ArrayList<IndexObject>()
    private var allMatchedScans = ArrayList<MatchedScan>()

    public fun getMatchedScans(baseUrl:String, clientId: String?, itemsToVerifyGuid: String) {

        countOfAllIndexes = indexes.size
        // With nothing to fetch, progress jumps straight to 100 and completion gets empty lists
        // and a null error.
        if(countOfAllIndexes == 0){
            progressHandler.invoke(100)
            complationHandler.invoke(allIndexes, allMatchedScans, errorMessage)
            return
        }

        // Every request through this client carries the subscription key header that
        // MobileApiService picks for baseUrl.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()

                chain.proceed(
                    request.newBuilder()
                        .addHeader("Ocp-Apim-Subscription-Key", MobileApiService.getApiKeyForUrl(baseUrl))
                        .build()
                )
            }
            .build()

        val retro = Retrofit.Builder()
            .baseUrl("https://raw.githubusercontent.com/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(MobileApi::class.java)

        getMatchedScans(retro, baseUrl, clientId, itemsToVerifyGuid)
    }

    // Downloads the remaining indexes one by one, reporting progress after each one
    private fun getMatchedScans(service: MobileApi, baseUrl: String, clientId: String?, itemsToVerifyGuid: String) {
        if(indexes.size > 0){
            getMatchedScans(service, baseUrl +"/matched-scans/" + indexes.first().fileName, clientId, Date(),
                { error, matchedScan ->
                    val index = indexes.removeAt(0)
                    // A failed index is left out of the results, so allIndexes lists only indexes
                    // whose scans were merged.
                    if(error == null){
                        allIndexes.add(index)
                        allMatchedScans.addAll(matchedScan)
                    }
                    if(error != null){
                        errorMessage = error
                    }
                    // Progress is the completed count over the starting count, failures included,
                    // e.g. 4 indexes give 25, 50, 75, 100.
                    this.index++
                    progressHandler.invoke(((this.index.toDouble() / countOfAllIndexes.toDouble()) * 100).toInt())
                    // Recursing from the callback starts the next request only after this one
                    // finishes; the stack does not grow since each continuation runs from an
                    // asynchronous callback.
                    getMatchedScans(service, baseUrl, clientId, itemsToVerifyGuid)
                })
        } else {
            complationHandler.invoke(allIndexes, allMatchedScans, errorMessage)
        }
    }

    val matchedScanMapper = MatchedScanMapper()
    private fun getMatchedScans(service: MobileApi,
                                @Url url: String,
                                clientId: String?,
                                createdAt: Date,
                                complationHandler:(error:String?, matchedScan: ArrayList<MatchedScan>) -> Unit) {

        val matchedScansToSave = ArrayList<MatchedScan>()
        // clone gives a fresh Call, because a Retrofit Call can be executed only once.
        service.getMatchedScans(clientId, url).clone()
            .enqueue(object: retrofit2.Callback<Array<MatchedScanJson>> {

                override fun onFailure(call: Call<Array<MatchedScanJson>>, t: Throwable) {
                    // On network failure the handler gets the exception message and an empty list.
                    complationHandler.invoke(t.localizedMessage, matchedScansToSave)
                }

                override fun onResponse(call: Call<Array<MatchedScanJson>>, response: Response<Array<MatchedScanJson>>) {
                    // Any status other than 200, including other 2xx codes, is reported as an
                    // error using the HTTP reason phrase.
                    if(response.code() != 200){
                        complationHandler.invoke(response.message(), matchedScansToSave)
                        return
                    }

                    // Mapping runs on a worker of the IO pool, so the completion handler and the
                    // next request start from there rather than from the Retrofit callback thread.
                    GlobalScope.launch(Dispatchers.IO) {
                        for (jsonItem in response.body()!!) {
                            val matchedScan = matchedScanMapper.fromJson(jsonItem)
                            // Items the mapper returns null for are skipped rather than failing
                            // the whole file.
                            if (matchedScan != null) {
                                matchedScansToSave.add(matchedScan)
                            }
                        }
                        complationHandler.invoke(null, matchedScansToSave)
                    }
                }
            })
    }

}
