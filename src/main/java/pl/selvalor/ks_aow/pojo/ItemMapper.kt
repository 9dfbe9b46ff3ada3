/*
 * Maps item data three ways: Realm and JSON records into Item, and a ScannedItem into
 * ScannedItemJson. Each call builds a new object and only reads its source.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.ItemRealm
import pl.selvalor.ks_aow.service.model.ItemJson
import pl.selvalor.ks_aow.service.model.ScannedItemJson

class ItemMapper {

    fun fromRealm(itemRealm: ItemRealm): Item {
        val item = Item()

        item.guid = itemRealm.guid
        item.blozNumber = itemRealm.blozNumber
        item.dose = itemRealm.dose
        item.ean = itemRealm.ean
        item.form = itemRealm.form
        item.itemPackage = itemRealm.itemPackage
        item.name = itemRealm.name
        item.createdAt = itemRealm.createdAt
        item.code = itemRealm.code
        item.itemsToVerifyGuid = itemRealm.itemsToVerifyGuid

        return item
    }

    /**
     * The JSON form copies seven fields and takes guid from itemGuid; createdAt, code and
     * itemsToVerifyGuid are left unset, unlike fromRealm.
     */
    fun fromJson(itemJson: ItemJson): Item {
        val item = Item()

        item.guid = itemJson.itemGuid
        item.blozNumber = itemJson.blozNumber
        item.dose = itemJson.dose
        item.ean = itemJson.ean
        item.form = itemJson.form
        item.itemPackage = itemJson.itemPackage
        item.name = itemJson.name

        return item
    }

    fun toJson(scannedItem: ScannedItem): ScannedItemJson {
        // Arguments are positional, so their order must match the ScannedItemJson constructor;
        // itemsToVerifyGuid and quantity must be non-null or the !! throws a NullPointerException.
        return ScannedItemJson(
            scannedItem.correctedMatchedScanGuid,
            scannedItem.correctedScannedItemGuid,
            scannedItem.deliveryGuid,
            scannedItem.expiryDate,
            scannedItem.itemBlozNumber,
            scannedItem.itemGuid,
            scannedItem.itemName,
            scannedItem.itemsToVerifyGuid!!,
            scannedItem.lotNumber,
            scannedItem.notes,
            scannedItem.quantity!!,
            scannedItem.quantityBeforeCorrected,
            scannedItem.scannedCode,
            scannedItem.scannedItemGuid,
            scannedItem.userGuid
        )
    }

}
