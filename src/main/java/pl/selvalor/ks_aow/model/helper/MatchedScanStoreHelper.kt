/*
 * Stores matched scans and index objects for one itemsToVerifyGuid, then processes the scans its
 * DAO query returns, deciding which scans and scanned items stay active. insertScans resets
 * isProcessed to false on each saved scan, and the processing pass sets it to true again.
 * processMatchedScans runs every scan inside one transaction and sends it down either the
 * correction path or the plain-scan path. An accepted correction deactivates the scan it corrects,
 * and a rejected one may reactivate it. MatchedScanDao and IndexObjectDao wrap the open
 * transaction's realm, and the ScannedItemDao is closed only after the transaction block returns.
 */
package pl.selvalor.ks_aow.model.helper

import android.util.Log
import io.realm.Realm
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.IndexObjectDao
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.IndexObject
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedItem

class MatchedScanStoreHelper {

    /**
     * Saves scans and indexes in one transaction. Scans without a matchedScanGuid are skipped, and
     * a scan is inserted only when no row with its guid exists; a duplicate is only logged.
     */
    fun insertScans(matchedScansToSave: ArrayList<MatchedScan>, indexes: List<IndexObject>, itemsToVerifyGuid: String) {
        val scannedItemDao = ScannedItemDao()
        scannedItemDao.executeTransaction { realm ->
            val matchedScanDao = MatchedScanDao(realm)
            matchedScansToSave.filter { it.matchedScanGuid != null }.forEach {
                it.isProcessed = false
                // Local matched-scan rows for the same scannedItemGuid go before the duplicate
                // check, so a local row cannot block the insert. A null scannedItemGuid makes the
                // !! throw.
                deleteLocalMatchedScan(it, matchedScanDao)
                if (matchedScanDao.getByGuid(it.matchedScanGuid) == null) {
                    matchedScanDao.insertMatchedScan(it, realm, scannedItemDao)
                } else {
                    Log.d("MatchedScanGuid", it.matchedScanGuid)
                }
            }

            val indexObjectDao = IndexObjectDao(realm)
            for (index in indexes) {
                // Every index gets the same itemsToVerifyGuid, which replaces any value it
                // carried.
                index.itemsToVerifyGuid = itemsToVerifyGuid
                indexObjectDao.insertIndex(index, realm)
            }

        }
        // Closed after the transaction block has returned, never inside it.
        scannedItemDao.close()
    }

    // Returns the guid of the last processed scan that ended in an error, or null.
    fun processMatchedScans(itemsToVerifyGuid: String): String? {
        var matchedScanWithErrorGuid: String? = null
        val scannedItemDao = ScannedItemDao()
        scannedItemDao.executeTransaction { realm ->
            val matchedScanDao = MatchedScanDao(realm)
            matchedScanDao.getMatchedScansToProcessedByItemsToVerifyGuid(itemsToVerifyGuid).forEach {
                // A scan with no scannedItemGuid, or whose item is missing, gets a null
                // scannedItem, and both paths then return no error guid for it.
                val scannedItem: ScannedItem? = it.scannedItemGuid?.let { guid -> scannedItemDao.getByGuid(guid) }
                val errorGuid = processMatchedScan(it, scannedItem, matchedScanDao, scannedItemDao, realm)
                // Later errors overwrite earlier ones. For scans A (error), B (ok), C (error) in
                // query order, the result is C's guid.
                if (errorGuid != null) matchedScanWithErrorGuid = errorGuid
            }
        }
        scannedItemDao.close()
        return matchedScanWithErrorGuid
    }

    private fun processMatchedScan(matchedScan: MatchedScan, scannedItem: ScannedItem?, matchedScanDao: MatchedScanDao, scannedItemDao: ScannedItemDao, realm: Realm): String? =
            if (isCorrection(matchedScan)) {
                processCorrection(matchedScan, scannedItem, matchedScanDao, scannedItemDao, realm)
            } else {
                processScan(matchedScan, scannedItem, matchedScanDao, scannedItemDao, realm)
            }

    /**
     * Only a null or blank correctedMatchedScanGuid takes the plain-scan path.
     */
    private fun isCorrection(matchedScan: MatchedScan): Boolean =
            !matchedScan.correctedMatchedScanGuid.isNullOrBlank()

    private fun processCorrection(matchedScan: MatchedScan, scannedItem: ScannedItem?, matchedScanDao: MatchedScanDao, scannedItemDao: ScannedItemDao, realm: Realm): String? {
        if (matchedScan.state == MatchedScanState.ERROR.ordinal) {
            processRejectedCorrection(matchedScan, matchedScanDao, scannedItemDao, realm)
        } else {
            processAcceptedCorrection(matchedScan, scannedItem, matchedScanDao, scannedItemDao, realm)
        }

        // Only a rejected correction whose scanned item was found reports its guid. Any other
        // state gives null here.
        return if (matchedScan.state != MatchedScanState.ERROR.ordinal || scannedItem == null) null else matchedScan.matchedScanGuid
    }

    private fun deleteLocalMatchedScan(matchedScan: MatchedScan, matchedScanDao: MatchedScanDao): Boolean =
            with(matchedScan) { matchedScanDao.deleteLocalMatchedScanRealms(this.scannedItemGuid!!) }

    // An accepted correction deactivates the corrected scan and its scanned item.
    private fun processAcceptedCorrection(matchedScan: MatchedScan, scannedItem: ScannedItem?, matchedScanDao: MatchedScanDao, scannedItemDao: ScannedItemDao, realm: Realm): String? {
        matchedScan.correctedMatchedScanGuid?.let {
            val correctedMatchedScan = matchedScanDao.getByGuid(it)
            correctedMatchedScan?.apply {
                this.isActive = false
                matchedScanDao.update(this)
                this.scannedItemGuid?.let {
                    scannedItemDao.getByGuid(it)?.apply {
                        this.isActive = false
                        scannedItemDao.updateScannedItem(this, false, realm)
                    }
                }
            }
        }
        // Set even when the corrected scan or its item is not found.
        matchedScan.isProcessed = true
        matchedScanDao.update(matchedScan)
        return if (matchedScan.state != MatchedScanState.OK.ordinal && scannedItem != null) matchedScan.matchedScanGuid else null
    }

    // A rejected correction is deactivated and, if no other active correction exists, the previous state is restored.
    private fun processRejectedCorrection(matchedScan: MatchedScan, matchedScanDao: MatchedScanDao, scannedItemDao: ScannedItemDao, realm: Realm) {
        matchedScan.apply {
            this.isActive = false
            this.isProcessed = true
            matchedScanDao.update(this)


        }

        // The scanned item is deactivated, and the previous state restored, only when the rejected
        // scan's item is found. Otherwise only the scan itself is deactivated.
        matchedScan.scannedItemGuid?.let {
            scannedItemDao.getByGuid(it)?.apply {
                this.isActive = false
                // This runs inside processMatchedScans' open transaction, like every step here.
                scannedItemDao.updateScannedItemWithoutTransaction(this, false)

                matchedScan.correctedMatchedScanGuid?.let {
                    // The rejected scan was deactivated and updated above, so only some other
                    // active correction of the same guid keeps the corrected scan inactive.
                    if (!isExistsEquivalentCorrect(it, matchedScanDao)) {
                        activePreviousStanForScannedItem(it, matchedScanDao, scannedItemDao)
                    }
                }
            }
        }
    }

    private fun processScan(matchedScan: MatchedScan, scannedItem: ScannedItem?, matchedScanDao: MatchedScanDao, scannedItemDao: ScannedItemDao, realm: Realm): String? {
        matchedScan.apply {
            isProcessed = true
            // A plain scan stays active only if its item is not already inactive and no live
            // correction targets it. For example, an inactive item gives false, and so does an
            // active item with an active OK correction.
            isActive = !isScanCorrected(matchedScan, scannedItemDao) && !isExistCorrectionForScan(matchedScan, matchedScanDao)
            matchedScanDao.update(this)
        }
        return if (matchedScan.state != MatchedScanState.OK.ordinal && scannedItem != null) matchedScan.matchedScanGuid else null
    }

    private fun isScanCorrected(matchedScan: MatchedScan, scannedItemDao: ScannedItemDao): Boolean {
        val scannedItem: ScannedItem? = matchedScan.scannedItemGuid?.let { scannedItemDao.getByGuid(it) }
        // A missing item counts as not corrected. Only an existing item whose isActive is not true
        // counts.
        return scannedItem != null && scannedItem?.isActive != true
    }

    private fun isExistCorrectionForScan(matchedScan: MatchedScan, matchedScanDao: MatchedScanDao): Boolean {
        matchedScanDao.getCorrectByGuid(matchedScan.matchedScanGuid)?.apply {
            // Same as isActive && state != ERROR, so an inactive or rejected correction does not
            // count.
            if (!(!isActive || state == MatchedScanState.ERROR.ordinal)) return true
        }
        return false
    }

    private fun isExistsEquivalentCorrect(matchedScanGuid: String, matchedScanDao: MatchedScanDao): Boolean =
            matchedScanDao.getActiveCorrectByGuid(matchedScanGuid) != null

    private fun activePreviousStanForScannedItem(matchedScanGuid: String, matchedScanDao: MatchedScanDao, scannedItemDao: ScannedItemDao) {
        // Reactivates the corrected scan and, if found, its scanned item, undoing what an accepted
        // correction did.
        matchedScanDao.getByGuid(matchedScanGuid)?.apply {
            isActive = true
            matchedScanDao.update(this)
            scannedItemGuid?.let {
                scannedItemDao.getByGuid(it)?.apply {
                    this.isActive = true
                    scannedItemDao.updateScannedItemWithoutTransaction(this, false)
                }
            }
        }
    }
}
