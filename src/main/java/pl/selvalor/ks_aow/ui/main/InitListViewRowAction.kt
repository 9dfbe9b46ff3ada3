/*
 * Handles a click on an EAN row for each item the row groups. A long click on an item with a
 * usable code records an accepted scan for the quantity still missing. Any other click only
 * deletes scans that are not uploading. Both paths end by reloading the list.
 */
package pl.selvalor.ks_aow.ui.main

import pl.selvalor.ks_aow.helper.ScannedCodeResultHelper
import pl.selvalor.ks_aow.ui.main.adapter.EanRow

class InitListViewRowAction(private val fragment: ItemsToVerifyFragment): (EanRow, Boolean) -> Unit {
    override fun invoke(itemRow: EanRow, longClic: Boolean) {
        itemRow.getAllItemToVerifies().forEach {
            it.run {
                // Fall back to the EAN taken from codes when the item has no EAN of its own
                val codes = if (this.ean.isNullOrBlank()) this.getEanFromCodes() else this.ean
                if (longClic && !codes.isNullOrBlank()) {
                    val scannedCodeResultHelper = ScannedCodeResultHelper()
                    scannedCodeResultHelper.deleteNotUploadingScans(this)
                    // The !! throws if the view model's guid is still null.
                    val itemVerifyId = fragment.viewModel.itemsToVerifyGuid!!
                    val scannedItem = scannedCodeResultHelper.createScannedItem(itemVerifyId, codes!!)
                    // Remaining quantity: with item quantity 10 and 4 already accepted, the scan
                    // gets 6; a null item quantity leaves it null.
                    scannedItem.quantity = this.quantity?.let { quantity -> quantity - this.getAcceptedScannedQuantity() }
                    scannedItem.matchedScan?.run { this.quantity = scannedItem.quantity ?: 0.0f }
                    // A missing expiry date or lot number is passed as an empty string.
                    scannedCodeResultHelper.updateScannedItem(scannedItem, codes, this.expiryDate ?: "", this.lotNumber ?: "")
                    // The reload goes through runOnUiThread, so the callback can safely be invoked
                    // from any thread.
                    scannedCodeResultHelper.acceptScann(scannedItem, { fragment.requireActivity().runOnUiThread { fragment.startLoader() } })
                } else {
                    ScannedCodeResultHelper().deleteNotUploadingScans(this)
                    // Called once for each item in the row, so the list reloads once per item.
                    fragment.startLoader()
                }
            }
        }
    }
}
