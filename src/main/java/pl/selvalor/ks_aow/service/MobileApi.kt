package pl.selvalor.ks_aow.service

import okhttp3.ResponseBody
import pl.selvalor.ks_aow.modelService.DeviceStatusResponse
import pl.selvalor.ks_aow.modelService.KowalResponse
import pl.selvalor.ks_aow.modelService.VersionInfoResponse
import pl.selvalor.ks_aow.service.model.IndexJson
import pl.selvalor.ks_aow.service.model.ItemJson
import pl.selvalor.ks_aow.service.model.MatchedScanJson
import pl.selvalor.ks_aow.service.model.ScannedItemJson
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The servers' calls. Every address is absolute (@Url): the document server's comes from the
 * scanned document URL, the vendor's from CommonConsts.vendorApiUrl. The document's client id goes
 * in the header clientId; a null one sends no header.
 */
interface MobileApi {

    /**
     * The document JSON, an array of ItemsToVerifyJson, read as it arrives.
     */
    @Streaming
    @GET
    fun getItemsToVerify(@Url url: String): Call<ResponseBody>

    @PUT
    fun putScannedItems(@Header("clientId") clientId: String?, @Url url: String, @Body scannedItems: Array<ScannedItemJson>): Call<Unit>

    /**
     * The list of files of matched scans the server has made for a document.
     */
    @GET
    fun getIndexes(@Header("clientId") clientId: String?, @Url url: String): Call<Array<IndexJson>>

    @GET
    fun getMatchedScans(@Header("clientId") clientId: String?, @Url url: String): Call<Array<MatchedScanJson>>

    @GET
    fun getItems(@Header("clientId") clientId: String, @Url url: String): Call<Array<ItemJson>>

    @GET
    fun getKowal(@Header("clientId") clientId: String, @Url url: String): Call<KowalResponse>

    @GET
    fun getVersionInfo(@Header("clientId") clientId: String, @Url url: String): Call<VersionInfoResponse>

    @GET
    fun getDeviceStatus(@Url url: String): Call<DeviceStatusResponse>
}
