/*
 * Builds ItemToVerify objects from either a stored Realm record or a parsed JSON record, copying
 * fields one by one into a fresh instance. ItemsToVerifyMapper calls both methods when it maps a
 * whole list, so each item is built on its own and linked to its parent list by guid.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.ItemToVerifyRealm
import pl.selvalor.ks_aow.model.ItemsToVerifyRealm
import pl.selvalor.ks_aow.service.model.ItemToVerifyJson

class ItemToVerifyMapper {

    fun fromRealm(itemToVerifyRealm: ItemToVerifyRealm): ItemToVerify {
        val itemToVerify = ItemToVerify()
        itemToVerify.guid = itemToVerifyRealm.guid
        itemToVerify.itemGuid = itemToVerifyRealm.itemGuid
        // The safe call leaves the parent guid null when the record has no linked parent.
        itemToVerify.itemsToVerifyGuid = itemToVerifyRealm.itemsToVerifyRealm?.guid
        itemToVerify.blozNumber = itemToVerifyRealm.blozNumber
        itemToVerify.name = itemToVerifyRealm.name
        itemToVerify.form = itemToVerifyRealm.form
        itemToVerify.dose = itemToVerifyRealm.dose
        itemToVerify.packageCode = itemToVerifyRealm.packageCode
        itemToVerify.expiryDate = itemToVerifyRealm.expiryDate
        // A missing lot number becomes an empty string, so lotNumber is never null after mapping;
        // fromJson does the same.
        itemToVerify.lotNumber = itemToVerifyRealm.lotNumber ?: ""
        itemToVerify.quantity = itemToVerifyRealm.quantity
        itemToVerify.deliveryGuid = itemToVerifyRealm.deliveryNumber
        itemToVerify.deliveryDate = itemToVerifyRealm.deliveryDate
        itemToVerify.ean = itemToVerifyRealm.ean
        return itemToVerify
    }

    /**
     * Unlike fromRealm, this copies codes but does not set itemsToVerifyGuid;
     * ItemsToVerifyMapper.fromJson fills that in after calling it.
     */
    fun fromJson(itemToVerifyJson: ItemToVerifyJson): ItemToVerify {
        val itemToVerify = ItemToVerify()
        itemToVerify.guid = itemToVerifyJson.itemToVerifyGuid
        itemToVerify.itemGuid = itemToVerifyJson.itemGuid
        itemToVerify.blozNumber = itemToVerifyJson.blozNumber
        itemToVerify.codes = itemToVerifyJson.codes
        itemToVerify.name = itemToVerifyJson.name
        itemToVerify.form = itemToVerifyJson.form
        itemToVerify.dose = itemToVerifyJson.dose
        itemToVerify.packageCode = itemToVerifyJson.packageCode
        itemToVerify.expiryDate = itemToVerifyJson.expiryDate
        itemToVerify.lotNumber = itemToVerifyJson.lotNumber ?: ""
        itemToVerify.quantity = itemToVerifyJson.quantity
        itemToVerify.deliveryGuid = itemToVerifyJson.deliveryNumber
        itemToVerify.deliveryDate = itemToVerifyJson.deliveryDate
        itemToVerify.ean = itemToVerifyJson.ean
        return itemToVerify
    }
}
