/*
 * Converts a whole verification list, with its settings, items and optional document info, from
 * its Realm or JSON form into one ItemsToVerify. Each path copies the list-level flags, then hands
 * every item to ItemToVerifyMapper and the document info to DocInfoMapper. The two paths link
 * items to their parent differently: each Realm item carries its own parent, while the JSON path
 * stamps the parent guid onto each item itself.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.ItemsToVerifyRealm
import pl.selvalor.ks_aow.service.model.ItemsToVerifyJson

class ItemsToVerifyMapper {

    fun fromRealm(itemsToVerifyRealm: ItemsToVerifyRealm): ItemsToVerify {
        val itemsToVerify = ItemsToVerify()
        itemsToVerify.aiGroupId = itemsToVerifyRealm.aiGroupId
        itemsToVerify.correctionEnabled = itemsToVerifyRealm.correctionEnabled
        itemsToVerify.enableKowal = itemsToVerifyRealm.enableKowal
        itemsToVerify.guid = itemsToVerifyRealm.guid
        itemsToVerify.itemsVisible = itemsToVerifyRealm.itemsVisible
        itemsToVerify.deliveryVisible = itemsToVerifyRealm.deliveryVisible
        itemsToVerify.useItemsDictionary = itemsToVerifyRealm.useItemsDictionary
        itemsToVerify.optionalExpiryDate = itemsToVerifyRealm.optionalExpiryDate
        itemsToVerify.optionalLotNumber = itemsToVerifyRealm.optionalLotNumber
        itemsToVerify.description = itemsToVerifyRealm.description
        itemsToVerify.url = itemsToVerifyRealm.url
        itemsToVerify.duration = itemsToVerifyRealm.duration
        itemsToVerify.singleScanCommit = itemsToVerifyRealm.singleScanCommit
        val itemToVerifyMapper = ItemToVerifyMapper()
        // Item order follows the Realm list, and an empty list yields an empty array rather than
        // null.
        itemsToVerify.items = itemsToVerifyRealm.realmItemToVerifies.map(itemToVerifyMapper::fromRealm).toTypedArray<ItemToVerify>()
        val docInfoRealm = itemsToVerifyRealm.docInfo
        // When the record has no document info, docInfo stays null.
        if (docInfoRealm != null) {
            itemsToVerify.docInfo = DocInfoMapper().fromRealm(docInfoRealm)
        }
        return itemsToVerify
    }

    fun fromJson(itemsToVerifyJson: ItemsToVerifyJson): ItemsToVerify {
        val itemsToVerify = ItemsToVerify()
        itemsToVerify.aiGroupId = itemsToVerifyJson.aiGroupId
        itemsToVerify.correctionEnabled = itemsToVerifyJson.correctionEnabled ?: false// domyślnie ma null w json
        itemsToVerify.enableKowal = itemsToVerifyJson.enableKowal ?: true // domyślnie ma null w json
        itemsToVerify.guid = itemsToVerifyJson.itemsToVerifyGuid
        itemsToVerify.itemsVisible = itemsToVerifyJson.itemsVisible
        itemsToVerify.deliveryVisible = itemsToVerifyJson.deliveryVisible
        itemsToVerify.useItemsDictionary = itemsToVerifyJson.useItemsDictionary
        itemsToVerify.optionalExpiryDate = itemsToVerifyJson.optionalExpiryDate
        itemsToVerify.optionalLotNumber = itemsToVerifyJson.optionalLotNumber
        itemsToVerify.description = itemsToVerifyJson.description
        itemsToVerify.singleScanCommit = itemsToVerifyJson.singleScanCommit
        val itemToVerifyMapper = ItemToVerifyMapper()
        // The items are first collected into an ArrayList and then copied into the array that the
        // model holds.
        itemsToVerify.items = itemsToVerifyJson.itemToVerifies
                .mapTo(ArrayList<ItemToVerify>(), {
                    val itemToVerify = itemToVerifyMapper.fromJson(it)
                    // Order matters here: guid is assigned above, so each item gets the list's
                    // guid, and moving that assignment below this mapping would stamp null on
                    // every item.
                    itemToVerify.itemsToVerifyGuid = itemsToVerify.guid
                    itemToVerify
                })
                .toTypedArray()
        val docInfoJson = itemsToVerifyJson.docInfo
        // Follows the same null rule as fromRealm.
        if (docInfoJson != null) {
            itemsToVerify.docInfo = DocInfoMapper().fromJson(docInfoJson)
        }
        return itemsToVerify
    }
}
