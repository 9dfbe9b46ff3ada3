/*
 * Decides whether a scanned code may be processed. With a null GUID it returns false; any code
 * that GTIN.isGTIN accepts returns true; any other code passes only if the DAO finds no scanned
 * items for that GUID and code.
 */
package pl.selvalor.ks_aow.common.helper

import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import se.injoin.gs1utils.GTIN

class ScannedCodeHelper {
    fun canProcessCode(itemsToVerifyGuid: String?, scannedCode: String): Boolean {
        return itemsToVerifyGuid?.let {
            if (GTIN.isGTIN(scannedCode)) {
                return true
            } else {
                val scannedItemDao = ScannedItemDao()
                return (scannedItemDao.getAllScannedItems(itemsToVerifyGuid, scannedCode).size == 0).also{
                    scannedItemDao.close()
                }
            }
        } ?: return false
    }
}
