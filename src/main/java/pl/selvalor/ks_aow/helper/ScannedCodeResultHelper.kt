/*
 * Turns a scanned code into a match against items to verify, and builds, edits and saves
 * ScannedItem records. processCode handles either a GTIN or a GS1 DataMatrix string, looks up
 * candidates by document guid and EAN, and picks one through the two getItemToVerify overloads.
 * acceptScann then links the scan's matchedScan and stores the scan on a worker thread. Each
 * method opens its own DAO and closes it when done.
 */
package pl.selvalor.ks_aow.helper

import pl.selvalor.ks_aow.common.helper.DateFormatterHelper
import pl.selvalor.ks_aow.common.helper.Gs1DataMatrixObject
import pl.selvalor.ks_aow.common.helper.Gs1DataMatrixParser
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedItem

import se.injoin.gs1utils.GTIN

class ScannedCodeResultHelper {

    fun processCode(itemsToVerifyGuid: String, scannedCode: String): ScannedCodeResult {
        val result = ScannedCodeResult().apply {
            ean = scannedCode
        }
        var dataMatrixObject: Gs1DataMatrixObject? = null
        val itemToVerifyDao = ItemToVerifyDao()

        // Only codes that are not valid GTINs and are longer than one character are tried as
        // DataMatrix. A GTIN keeps the raw code as its EAN.
        if (!GTIN.isGTIN(scannedCode) && scannedCode.length > 1) {
            dataMatrixObject = Gs1DataMatrixParser().parse(scannedCode)
        }
        if (dataMatrixObject != null) {
            result.is2Dcode = true
            result.lot = dataMatrixObject.lot
            result.expiryDate = dataMatrixObject.formattedExpiryDate()
            // Removes a single leading zero, so the product code 05901234123457 becomes
            // 5901234123457 for the lookup.
            result.ean = dataMatrixObject.pc.removePrefix("0")
            result.sn = dataMatrixObject.sn
            result.items = itemToVerifyDao.getItemToVerifies(
                    itemsToVerifyGuid,
                    result.ean)
            result.itemToVerify = getItemToVerify(
                    result.lot,
                    result.expiryDate,
                    result.items)
        } else {
            result.is2Dcode = false
            result.items = itemToVerifyDao.getItemToVerifies(
                    itemsToVerifyGuid,
                    result.ean
            )
            // A plain code carries no lot or expiry, so these are copied from the chosen item when
            // one is found.
            result.itemToVerify = getItemToVerify(result.items)
            if (result.itemToVerify != null) {
                result.expiryDate = result.itemToVerify!!.formattedExpiryDate()
                result.lot = result.itemToVerify?.lotNumber ?: ""
            }
        }
        itemToVerifyDao.close()
        return result
    }

    fun createScannedItem(itemsToVerifyGuid: String, scannedCode: String): ScannedItem {
        return ScannedItem().apply {
            this.itemsToVerifyGuid = itemsToVerifyGuid
            this.scannedCode = scannedCode
            quantity = 1f
            scannedQuantity = 1f
            // A new scan counts as one unit and is already marked local and processed.
            matchedScan = MatchedScan().apply {
                isLocal = true
                isProcessed = true
                quantity = 1f
            }
        }
    }

    /**
     * @param scannedItem Aktualizowany obiekt klasy ScannedItem
     */
    fun updateScannedItem(scannedItem: ScannedItem, ean: String, expiryDate: String, lotNumber: String) {
        val itemToVerifyDao = ItemToVerifyDao()

        if (scannedItem.matchedScan != null) {
            // Re-matches the scan by the new EAN and lot; a failed lookup sets the link to null.
            // itemsToVerifyGuid must be set, or the !! throws.
            val itemToVerify = itemToVerifyDao.getItemToVerify(scannedItem.itemsToVerifyGuid!!, ean, lotNumber)
            scannedItem.matchedScan!!.itemToVerifyGuid = itemToVerify?.guid
        }
        scannedItem.itemBlozNumber = null
        scannedItem.deliveryGuid = null
        // expiryDate arrives as year-month-day and is stored in the same converted form that the
        // lot filter below compares against.
        scannedItem.expiryDate = DateFormatterHelper().formatYearMonthDayToOSOZEdiFormat(expiryDate)
        scannedItem.lotNumber = lotNumber
        itemToVerifyDao.close()
    }

    fun deleteNotUploadingScans(itemToVerify: ItemToVerify) {
        val scannedItemDao = ScannedItemDao()
        scannedItemDao.deleteAllScansToUpload(itemToVerify)
        scannedItemDao.close()
    }

    fun acceptScann(scannedItem: ScannedItem, onComplectionListener: () -> Unit) {
        scannedItem.duration = 0L
        scannedItem.matchedScan?.let {
            it.itemsToVerifyGuid = scannedItem.itemsToVerifyGuid
            it.scannedItemGuid = scannedItem.scannedItemGuid
            it.isLocal = true
            it.isProcessed = true
        }

        // The database work runs off the caller's thread. The listener is also invoked on this
        // worker thread, so any UI work in it must be posted to the main thread.
        Thread(Runnable {
            val scannedItemDao = ScannedItemDao()
            // A scan whose scannedItemGuid already exists is updated instead of being inserted
            // again.
            if (scannedItem.scannedItemGuid != null && scannedItemDao.isExist(scannedItem.scannedItemGuid!!)) {
                scannedItemDao.updateScannedItem(scannedItem, true)
            } else {
                scannedItemDao.insertScannedItem(scannedItem)
            }
            scannedItemDao.close()
            onComplectionListener.invoke()
        }).start()
    }

    private fun getItemToVerify(lotNumber: String?, expiryDate: String?, itemsToVerifies: List<ItemToVerify>): ItemToVerify? {
        // Without both a lot and an expiry there is nothing to filter on, so the choice falls to
        // the whole list.
        if (lotNumber == null || expiryDate == null) {
            return getItemToVerify(itemsToVerifies)
        }
        val tmpToVerify = arrayListOf<ItemToVerify>()
        for (toVerify in itemsToVerifies) {
            // The lot is compared case-insensitively, and the expiry must equal the converted date
            // exactly.
            val condition = toVerify.lotNumber.equals(lotNumber, true) &&
                    toVerify.expiryDate.equals(DateFormatterHelper().formatYearMonthDayToOSOZEdiFormat(expiryDate))
            if (condition) {
                tmpToVerify.add(toVerify)
            }
        }
        return getItemToVerify(tmpToVerify)
    }

    /**
     * Starts from the first item and replaces it with each item still short of its quantity, so
     * the last such item wins. For A (5 of 5 accepted), B (1 of 3) and C (0 of 2), it returns C.
     * With no item short, it returns the first, and on an empty list it returns null.
     */
    private fun getItemToVerify(itemsToVerifies: List<ItemToVerify>): ItemToVerify? {
        var result: ItemToVerify? = null
        for (toVerify in itemsToVerifies) {
            if (result == null) {
                result = toVerify
            }
            if (toVerify.quantity != null && toVerify.quantity!! > toVerify.getAcceptedScannedQuantity()) {
                result = toVerify
            }
        }
        return result
    }
}
