/*
 * Represents the scans under one verification guid that matched no item to verify, grouped by a
 * single EAN, notes or name value. Its derived properties query the scanned-item DAO again on
 * every access, choosing the lookup value by the precedence noted below. They then fold each
 * scan's match state into an accepted quantity and error and warning flags. Reading
 * scannedQuantity, isError and isWarning together runs the query three times.
 */
package pl.selvalor.ks_aow.ui.main.adapter

import pl.selvalor.ks_aow.common.helper.DateFormatterHelper
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.Item
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.pojo.ScannedItem

class UnrelatedScans(var guid: String,
                     var itemsToVerifyGuid: String,
                     var scannedCode: String?,
                     var ean: String?,
                     var notes: String?,
                     var itemName: String?,
                     var lot: String?,
                     var expiryDate: String?,
                     var item: Item?) {

    // Scans are looked up by EAN first, then by notes, then by item name.
    val scannedItems: List<ScannedItem>
        get() {
            // A fresh DAO is created on each access, and every branch closes it before returning
            // its list.
            val itemsDao = ScannedItemDao()
            if (!ean.isNullOrBlank()) {
                val scannedItems = itemsDao.scannedItemsWithoutItemToVerify(itemsToVerifyGuid, ean!!, ScannedCodeType.CODE)
                itemsDao.close()
                return scannedItems

            } else if (!notes.isNullOrBlank()) {
                val scannedItems = itemsDao.scannedItemsWithoutItemToVerify(itemsToVerifyGuid, notes!!, ScannedCodeType.NOTES)
                itemsDao.close()
                return scannedItems

            } else if (!itemName.isNullOrBlank()) {
                val scannedItems = itemsDao.scannedItemsWithoutItemToVerify(itemsToVerifyGuid, itemName!!, ScannedCodeType.WITHOUT_EAN)
                itemsDao.close()
                return scannedItems
            }
            // When EAN, notes and name are all null or blank, no query runs, so the quantity is 0
            // and both flags are false.
            itemsDao.close()
            return emptyList()
        }

    /**
     * Sums the quantities of scans whose state is not ERROR, with a null quantity counted as 0.
     * For example, scans of 2, 3 (ERROR) and null give 2. Every scan must carry a matchedScan, or
     * the !! throws.
     */
    val scannedQuantity: Float
        get() = scannedItems
                .filter { it.matchedScan!!.state != MatchedScanState.ERROR.ordinal }
                .map { it.matchedScan?.quantity ?: 0f }
                .sum()

    /**
     * States are compared against enum ordinals, so the stored state must be the ordinal of
     * MatchedScanState. The result is true if at least one scan is in ERROR.
     */
    val isError: Boolean
        get() {
            val scannedItems = scannedItems
                    .filter { it.matchedScan!!.state == MatchedScanState.ERROR.ordinal }
            return scannedItems.isNotEmpty()
        }

    /**
     * This works like isError but for WARNING, and both flags can be true at once.
     */
    val isWarning: Boolean
        get() {
            val scannedItems = scannedItems
                    .filter { it.matchedScan!!.state == MatchedScanState.WARNING.ordinal }
            return scannedItems.isNotEmpty()
        }

    fun formattedExpiryDate(): String {
        return DateFormatterHelper.instance.formatYearMonthDayFromOSOZEdiFormat(expiryDate)
    }
}
