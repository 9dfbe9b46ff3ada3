/*
 * Holds one line of an EAN row, filled from either an ItemToVerify or an UnrelatedScans object.
 * Each setter copies its source's values into the flat fields that EanRow aggregates. Assigning
 * null stores null and leaves the previously copied values as they were.
 */
package pl.selvalor.ks_aow.ui.main.adapter

import pl.selvalor.ks_aow.pojo.ItemToVerify

class ItemForEanRow {
    var ean: String? = null
    var name: String = ""
    var subname: String = ""
    var notes: String = ""
    var quantity: Float = 0.0f
    var acceptedScannedQuantity: Float = 0f
    var itemsToVerifyGuid: String = ""
    var itemToVerifyGuid: String = ""
    var isError = false
    var isWarning = false

    var item: ItemToVerify? = null
        set(item) {
            field = item
            field?.let {
                ean = it.getEanForGrouping()
                acceptedScannedQuantity = it.getAcceptedScannedQuantity()
                quantity = it.quantity ?: 0f
                itemsToVerifyGuid = it.itemsToVerifyGuid ?: ""
                itemToVerifyGuid = it.guid ?: ""
                name = it.firstName()
                subname = it.secondName()
                isError = it.isError()
                isWarning = it.isWarning()
            }
        }

    var unrelatedScan: UnrelatedScans? = null
        set(unrelatedScan) {
            field = unrelatedScan
            field?.let {
                it.item?.let { item ->
                    name = item.firstName()
                    subname = item.secondName()
                } ?: run {
                    if (!it.notes.isNullOrBlank()) {
                        name = it.notes!!
                    } else if (!it.ean.isNullOrBlank()) {
                        name = it.ean!!
                    } else if (!it.itemName.isNullOrBlank()) {
                        name = it.itemName!!
                    }
                }

                ean = it.ean
                notes = it.notes ?: ""
                acceptedScannedQuantity = it.scannedQuantity
                // An unrelated scan has no expected quantity, so only its scanned amount counts
                // toward the totals.
                quantity = 0f
                itemToVerifyGuid = it.guid
                itemsToVerifyGuid = it.itemsToVerifyGuid
                isError = it.isError
                isWarning = it.isWarning
            }
        }
}
