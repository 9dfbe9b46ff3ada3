package pl.selvalor.ks_aow.ui.main

import androidx.lifecycle.Observer
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.service.ResponseService

/**
 * Triggered when scanned items were sent to the server
 */
internal class ResponseObserver constructor(private val fragment: ItemsToVerifyFragment) :
    Observer<ResponseService> {

    override fun onChanged(response: ResponseService) {
        // Dialog and view changes run on the UI thread; nothing runs if the fragment has no
        // activity.
        fragment.activity?.runOnUiThread(Runnable {
            fragment.dialog?.cancel()
            fragment.dialog = null

            // Items are marked as uploaded, and matched scans downloaded, only on success; on an
            // error both steps are skipped.
            if (response.errorDescription == null) {
                //success, so we can mark scanned items as uploaded items
                fragment.viewModel.markUploadedScannedItemsAsUpload()
                fragment.viewModel.reportSendingScans(response.responseDate, true)
                //when scans were successfully sent, trigger download matched scans
                fragment.downloadMatchedScans()
            } else {
                DialogHelper().showErrorDialog(
                    "Błąd wysyłki zeskanowanych pozycji",
                    response.errorDescription!!,
                    fragment.requireActivity()
                )
                fragment.viewModel.reportSendingScans(response.responseDate, false)
            }
        })
    }
}
