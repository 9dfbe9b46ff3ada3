/*
 * Converts scanned items between storage, domain and network shapes: fromRealm rebuilds a full
 * ScannedItem from its Realm record, while toJson sends only a subset of fields to the service.
 * Timestamps, duration, flags, code type and source, and verification results travel from Realm
 * into the domain object but are not sent in ScannedItemJson.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.ScannedItemRealm
import pl.selvalor.ks_aow.service.model.ScannedItemJson

class ScannedItemMapper {

    /**
     * matchedScan and scannedQuantity are not set here, so identifierGuid on the result falls back
     * to the ean, lot and expiry key.
     */
    fun fromRealm(scannedItemRealm: ScannedItemRealm): ScannedItem {
        return ScannedItem().apply {
            correctedMatchedScanGuid = scannedItemRealm.correctedMatchedScanGuid
            correctedScannedItemGuid = scannedItemRealm.correctedScannedItemGuid
            deliveryGuid = scannedItemRealm.deliveryGuid
            // A missing expiry becomes an empty string, as do a missing code source and type
            // below, so the result never holds null for these three.
            expiryDate = scannedItemRealm.expiryDate ?: ""
            itemBlozNumber = scannedItemRealm.itemBlozNumber
            itemGuid = scannedItemRealm.itemGuid
            itemsToVerifyGuid = scannedItemRealm.itemsToVerifyGuid
            itemName = scannedItemRealm.itemName
            kowalVerificationMessage = scannedItemRealm.kowalVerificationMessage
            kowalVerificationResult = scannedItemRealm.kowalVerificationResult
            lotNumber = scannedItemRealm.lotNumber
            notes = scannedItemRealm.notes
            quantity = scannedItemRealm.quantity
            quantityBeforeCorrected = scannedItemRealm.quantityBeforeCorrected
            scannedCode = scannedItemRealm.scannedCode
            // Throws NullPointerException when the stored record has no guid.
            scannedItemGuid = scannedItemRealm.guid!!
            userGuid = scannedItemRealm.userGuid
            createdAt = scannedItemRealm.createdAt
            duration = scannedItemRealm.duration
            isActive = scannedItemRealm.isActive
            localUpdate = scannedItemRealm.localUpdate
            scannedCodeSource = scannedItemRealm.scannedCodeSource ?: ""
            scannedCodeType = scannedItemRealm.scannedCodeType ?: ""
            updatedAt = scannedItemRealm.updatedAt
            uploadAt = scannedItemRealm.uploadetAt
        }
    }

    /**
     * Requires itemsToVerifyGuid and quantity to be set; if either is null, a NullPointerException
     * is thrown while the JSON object is built.
     */
    fun toJson(scannedItem: ScannedItem): ScannedItemJson {
        return ScannedItemJson(
                correctedMatchedScanGuid = scannedItem.correctedMatchedScanGuid,
                correctedScannedItemGuid = scannedItem.correctedScannedItemGuid,
                deliveryGuid = scannedItem.deliveryGuid,
                expiryDate = scannedItem.expiryDate,
                itemBlozNumber = scannedItem.itemBlozNumber,
                itemGuid = scannedItem.itemGuid,
                itemName = scannedItem.itemName,
                itemsToVerifyGuid = scannedItem.itemsToVerifyGuid!!,
                lotNumber = scannedItem.lotNumber,
                notes = scannedItem.notes,
                quantity = scannedItem.quantity!!,
                quantityBeforeCorrected = scannedItem.quantityBeforeCorrected,
                scannedCode = scannedItem.scannedCode,
                scannedItemGuid = scannedItem.scannedItemGuid,
                userGuid = scannedItem.userGuid
        )
    }


}
