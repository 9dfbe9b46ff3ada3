/*
 * Cancels a previously matched scan in one of two ways. A locally updated scanned item is deleted.
 * Otherwise a zero-quantity item is saved whose new matched scan points back at the old scan.
 * Either way the work runs on a new thread, and onComplection runs on that thread after its DAO is
 * closed, not on the caller's thread.
 */
package pl.selvalor.ks_aow.model.helper

import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedItem

class ScannedItemHelper {

    fun makeCorrectScannedItem(previousMatchedScan : MatchedScan, onComplection:() -> Unit) {

        var previousScannedItem: ScannedItem? = null
        val scannedItemDao = ScannedItemDao()
        previousMatchedScan.scannedItemGuid?.apply {
            previousScannedItem = scannedItemDao.getByGuid(this)
            // Only the fetched object is changed here. It is later handed to delete or
            // saveCorrectScannedItem.
            previousScannedItem?.isActive = false
        }
        scannedItemDao.close()

        // A locally updated item is simply deleted; otherwise a zero-quantity correction is saved.
        if (previousScannedItem != null && previousScannedItem!!.localUpdate) {
            Thread(object : Runnable {
                override fun run() {
                    val deleteScannedItemDao = ScannedItemDao()
                    // previousScannedItem was checked non-null above and is not reassigned
                    // afterwards.
                    deleteScannedItemDao.delete(previousScannedItem!!)
                    deleteScannedItemDao.close()
                    onComplection()
                }
            }).start()
        } else {
            val item = ScannedItem()
            item.itemsToVerifyGuid = previousMatchedScan.itemsToVerifyGuid
            item.correctedScannedItemGuid = previousMatchedScan.scannedItemGuid
            // A local previous scan leaves the item without correctedMatchedScanGuid, while the
            // new matched scan below links the old guid in both cases.
            if(!previousMatchedScan.isLocal) {
                item.correctedMatchedScanGuid = previousMatchedScan.matchedScanGuid
            }
            item.quantity = 0.0f
            // Keeps the old quantity, so a scan of 5.0 is recorded as corrected from 5.0 to 0.0.
            item.quantityBeforeCorrected = previousMatchedScan.quantity


            previousMatchedScan.isActive = false
            item.matchedScan = MatchedScan()
            item.matchedScan?.apply {

                itemsToVerifyGuid = previousMatchedScan.itemsToVerifyGuid
                // Takes whatever scannedItemGuid the new item holds at this point.
                scannedItemGuid = item.scannedItemGuid
                itemToVerifyGuid = previousMatchedScan.itemToVerifyGuid
                correctedMatchedScanGuid = previousMatchedScan.matchedScanGuid
                quantity = 0.0f
                isLocal = true
                isProcessed = true

            }
            item.notes = previousScannedItem?.notes


            Thread(object : Runnable {
                override fun run() {
                    val insertScannedItemDao = ScannedItemDao()
                    // item.matchedScan was assigned above and not cleared, so the !! holds.
                    insertScannedItemDao.saveCorrectScannedItem(previousScannedItem, item, previousMatchedScan, item.matchedScan!!)
                    insertScannedItemDao.close()

                    onComplection()
                }
            }).start()
        }
    }
}
