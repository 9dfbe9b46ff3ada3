/*
 * Handles confirmation in a dialog about an already scanned raw code. The code is parsed against
 * the view model's GUIDs still to verify. A result without an EAN shows a warning. Otherwise the
 * fragment is switched into EAN mode and stops showing the duplication warning. The dialog is
 * cancelled on every path.
 */
package pl.selvalor.ks_aow.ui.details

import android.content.DialogInterface
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.helper.ScannedCodeResultHelper

class ItemDetailsFragmentDuplicateCodeClickListener(
    private val fragment: ItemDetailsFragment,
    private val code: String,
    private val triggeredManually: Boolean
): DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        val parsedCodeResult = ScannedCodeResultHelper().processCode(
                fragment.viewModel.getItemsToVerifyGuid(), code)
        if (parsedCodeResult.ean.isNullOrEmpty()) {
            DialogHelper().showWarningDialog(
                    fragment.getString(R.string.device_authorisation_progress),
                    fragment.getString(R.string.data_matrix_code_not_valid),
                    fragment.requireActivity()
            )
            di.cancel()
            return
        }
        // For a code that is not 2D, the switch to EAN mode runs in the callback given to
        // acceptScan and is posted to the UI thread. For a 2D code it runs at once.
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
