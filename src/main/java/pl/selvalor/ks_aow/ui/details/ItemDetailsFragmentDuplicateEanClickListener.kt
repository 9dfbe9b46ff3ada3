/*
 * Handles confirmation in a dialog about a repeated EAN, using a scan result that was already
 * parsed, so no parsing happens here. A null or empty EAN shows a warning and closes the dialog.
 */
package pl.selvalor.ks_aow.ui.details

import android.content.DialogInterface
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.helper.ScannedCodeResult

class ItemDetailsFragmentDuplicateEanClickListener(
    private val fragment: ItemDetailsFragment,
    private val parsedCodeResult: ScannedCodeResult,
    private val triggeredManually: Boolean
): DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        if (parsedCodeResult.ean.isNullOrEmpty()) {
            DialogHelper().showWarningDialog(
                fragment.getString(R.string.device_authorisation_progress),
                fragment.getString(R.string.data_matrix_code_not_valid),
                fragment.requireActivity()
            )
            di.cancel()
            return
        }
        // For a code that is not 2D, EAN mode is set inside acceptScan's callback on the UI
        // thread. For a 2D code it is set directly. Either way the duplication warning is turned
        // off and the dialog is cancelled.
        if (!fragment.viewModel.is2DCode())
            fragment.acceptScan {
                fragment.activity?.runOnUiThread {
                    fragment.setupViewModelIntoEanMode(parsedCodeResult, triggeredManually)
                    fragment.shouldDisplayCodeDuplicationWarning = false
                }
            }
        else {
            fragment.setupViewModelIntoEanMode(parsedCodeResult, triggeredManually)
            fragment.shouldDisplayCodeDuplicationWarning = false
        }
        di.cancel()
    }
}
