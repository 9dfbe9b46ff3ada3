/*
 * Looks up a scanned product on a remote stock service and, when exactly one match comes back,
 * saves it locally and publishes it. getItems loads the ItemsToVerify record by GUID, builds the
 * lookup URL from that record's stored address and the scan's EAN, and sends an asynchronous
 * request with the document's client ID. The callback writes to the itemResponse LiveData shared
 * through CommonVariables: a saved Item on success, or null on any other reply or failure. The
 * item is saved through updateItemInforation on an IO coroutine before it is posted.
 */
package pl.selvalor.ks_aow.common.helper

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.selvalor.ks_aow.common.CommonVariables
import pl.selvalor.ks_aow.model.dao.ItemDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.pojo.Item
import pl.selvalor.ks_aow.pojo.ItemMapper
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.service.MobileApiService
import pl.selvalor.ks_aow.service.model.ItemJson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ItemsApiHelper(commonVariables: CommonVariables) {
    val apiService: MobileApiService
    val itemResponse: MutableLiveData<Item>

    fun getItems(itemsToVerifyGuid: String?, scannedItem: ScannedItem) {
        // A null GUID or an empty URL returns without posting anything, so observers of
        // itemResponse get no value for that scan.
        if (itemsToVerifyGuid == null) return

        val itemsToVerifyDao = ItemsToVerifyDao()
        val itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid)

        val url = getURL(itemsToVerify, scannedItem)


        if (url.isNotEmpty()) {
            val clientId = itemsToVerify?.docInfo?.clientId ?: ""
            // clone() gives a fresh Call each time, because a Retrofit Call can be executed only
            // once.
            apiService.getItems(url, clientId).clone().enqueue(object : Callback<Array<ItemJson>> {
                override fun onResponse(call: Call<Array<ItemJson>>, response: Response<Array<ItemJson>>) {
                    if (response.code() == 200) {
                        val items = response.body()

                        // Only a single unambiguous match is stored; zero or several matches post
                        // null.
                        if (items!!.size == 1) {
                            // The database insert runs on Dispatchers.IO, off the thread the
                            // Retrofit callback runs on; postValue is used because it may be
                            // called from any thread.
                            GlobalScope.launch(Dispatchers.IO) {
                                val item = updateItemInforation(scannedItem, items.first())
                                itemResponse.postValue(item)
                            }
                        } else {
                            itemResponse.postValue(null)
                        }

                    } else {
                        //NEGATIVE RESPONSE
                        itemResponse.postValue(null)
                    }
                }

                override fun onFailure(call: Call<Array<ItemJson>>, t: Throwable) {
                    itemResponse.postValue(null)
                }
            })
        }
    }

    /**
     * Maps the JSON to an Item, ties it to the scan's document GUID and scanned code, inserts it
     * and returns it.
     */
    fun updateItemInforation(scannedItem: ScannedItem, itemJson: ItemJson): Item {
        val item = ItemMapper().fromJson(itemJson)
        item.itemsToVerifyGuid = scannedItem.itemsToVerifyGuid
        item.code = scannedItem.scannedCode
        // With no EAN in the reply, the scanned code fills in, so the item can still be matched by
        // EAN.
        if (item.ean == null) {
            item.ean = item.code
        }
        val itemDao = ItemDao();
        itemDao.insert(item);
        itemDao.close();
        return item
    }

    private fun getURL(itemsToVerify: ItemsToVerify?, scannedItem: ScannedItem): String {
        var url = ""
        if (itemsToVerify?.url != null && itemsToVerify?.url!!.isNotEmpty()) {
            // The address is cut at its first "stocks"; for example "base/stocks/list" becomes
            // "base/stocks/items/<ean>". If "stocks" is absent, the whole address is kept.
            val address = itemsToVerify.url!!.substringBefore("stocks")
            url = address + "stocks/items/" + scannedItem.ean
        }

        return url
    }

    init {
        apiService = MobileApiService()
        itemResponse = commonVariables.itemsResponse
    }
}
