/*
 * Builds MatchedScan objects from stored Realm records, singly or as a list, and from JSON
 * records. A guid is required on both paths, but a missing one is handled differently: the Realm
 * path throws, while the JSON path returns null.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.MatchedScanRealm
import pl.selvalor.ks_aow.service.model.MatchedScanJson

class MatchedScanMapper {

    fun fromRealm(matchedScanRealm: MatchedScanRealm): MatchedScan {
        val matchedScan = MatchedScan()
        matchedScan.correctedMatchedScanGuid = matchedScanRealm.correctedMatchedScanGuid
        // A record without a guid throws NullPointerException, so fromRealms fails as a whole if
        // any record lacks one.
        matchedScan.matchedScanGuid = matchedScanRealm.guid ?: throw NullPointerException()
        matchedScan.info = matchedScanRealm.info
        matchedScan.itemsToVerifyGuid = matchedScanRealm.itemsToVerifyGuid
        matchedScan.scannedItemGuid = matchedScanRealm.scannedItemGuid
        matchedScan.itemToVerifyGuid = matchedScanRealm.itemToVerifyGuid
        matchedScan.isActive = matchedScanRealm.isActive
        matchedScan.isProcessed = matchedScanRealm.isProcessed
        matchedScan.isLocal = matchedScanRealm.isLocal
        matchedScan.quantity = matchedScanRealm.quantity
        matchedScan.state = matchedScanRealm.state
        matchedScan.createdAt = matchedScanRealm.createdAt
        matchedScan.updatedAt = matchedScanRealm.updatedAt
        return matchedScan
    }

    fun fromRealms(matchedScanRealms: List<MatchedScanRealm>): List<MatchedScan> {
        // Keeps the input order, and an empty input list gives an empty mutable list.
        return matchedScanRealms.mapTo(arrayListOf(), this::fromRealm)
    }

    fun fromJson(matchedScanJson: MatchedScanJson): MatchedScan? {
        // A JSON record without a guid gives the caller null instead of an exception.
        if (matchedScanJson.matchedScanGuid != null) {
            val matchedScan = MatchedScan()
            matchedScan.correctedMatchedScanGuid = matchedScanJson.correctedMatchedScanGuid
            matchedScan.matchedScanGuid = matchedScanJson.matchedScanGuid ?: throw NullPointerException()
            matchedScan.info = matchedScanJson.info
            matchedScan.itemsToVerifyGuid = matchedScanJson.itemsToVerifyGuid
            matchedScan.scannedItemGuid = matchedScanJson.scannedItemGuid
            matchedScan.itemToVerifyGuid = matchedScanJson.itemToVerifyGuid
            // JSON scans are marked non-local, while isActive, isProcessed, createdAt and
            // updatedAt keep their defaults, so textScannedDate shows "Teraz" for them.
            matchedScan.isLocal = false
            matchedScan.quantity = matchedScanJson.quantity
            matchedScan.state = matchedScanJson.state
            return matchedScan
        } else {
            return null
        }
    }

}
