/*
 * Handles the result of downloading matched scans on the UI thread. It first closes and clears the
 * fragment's progress dialog. On an error it shows the server's description and reports a failed
 * download. Otherwise it looks up the matched scan named by the response, shows its warning or
 * error text, sets the fragment's scroll target to that scan's item, and reports success. Both
 * paths end by restarting the fragment's loader.
 */
package pl.selvalor.ks_aow.ui.main

import androidx.lifecycle.Observer
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.pojo.ScannedItemMapper
import pl.selvalor.ks_aow.service.ResponseServiceDownload

/**
 * Triggered when scanned items were processed and matched received from the server
 */
internal class DownloadObserver constructor(private val fragment: ItemsToVerifyFragment) :
    Observer<ResponseServiceDownload> {

    override fun onChanged(response: ResponseServiceDownload) {
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it, so dialog and fragment state are only touched there.
        fragment.requireActivity().runOnUiThread(Runnable {
            fragment.progressDialog?.cancel()
            // Clearing the reference makes ProgressObserver drop later progress values instead of
            // updating a cancelled dialog.
            fragment.progressDialog = null

            // A blank description counts as no error, so "  " goes to the success branch.
            if (response.errorDescription != null && !response.errorDescription.isNullOrBlank()) {
                DialogHelper().showErrorDialog(
                    "Błąd pobierania danych",
                    response.errorDescription!!,
                    fragment.requireActivity()
                )
                fragment.viewModel.reportDownloadingScans(response.responseDate, false)
            } else {
                // show information about a matched scan with a warning or an error
                if (!response.matchedScanWithErrorGuid.isNullOrBlank()) {
                    val matchedScanDao =
                        MatchedScanDao()
                    matchedScanDao.refresh()
                    val matchedScan =
                        matchedScanDao.getRealmByGuid(response.matchedScanWithErrorGuid!!)
                    // States are stored as ints and compared by ordinal. A scan with no info, a
                    // missing record, or any other state shows no dialog.
                    if (matchedScan?.info != null && matchedScan.state == MatchedScanState.WARNING.ordinal) {
                        DialogHelper().showErrorDialog(
                            fragment.getString(R.string.matched_scan_warning),
                            matchedScan.info!!,
                            fragment.requireActivity()
                        )
                    } else if (matchedScan?.info != null && matchedScan.state == MatchedScanState.ERROR.ordinal) {
                        DialogHelper().showErrorDialog(
                            fragment.getString(R.string.matched_scan_error),
                            matchedScan.info!!,
                            fragment.requireActivity()
                        )
                    }
                    // find item that needs to be scrolled to
                    if (matchedScan?.scannedItem != null) {
                        val scannedItem =
                            ScannedItemMapper().fromRealm(matchedScan.scannedItem!!)
                        // The EAN is the scroll key, with the notes as a fallback when the EAN is
                        // null.
                        fragment.scrollToGroupingKey = scannedItem.ean ?: scannedItem.notes
                    }
                }
                // Success is reported even when no matched scan was found for the GUID.
                fragment.viewModel.reportDownloadingScans(response.responseDate, true)
            }
            fragment.startLoader()
        })
    }
}
