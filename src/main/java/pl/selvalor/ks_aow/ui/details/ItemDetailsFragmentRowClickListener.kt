/*
 * Handles a tap on a details list row. A removable row is deleted through the view model, and its
 * callback marks the activity result as OK. Any other row shows a warning explaining why it cannot
 * be removed, and the loader is restarted.
 */
package pl.selvalor.ks_aow.ui.details

import android.app.Activity
import android.content.Intent
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRow

class ItemDetailsFragmentRowClickListener(
        private val fragment: ItemDetailsFragment
): (ItemDetailsListRow) -> Unit {

    override fun invoke(
        row: ItemDetailsListRow
    ) {
        if (row.canRemove)
            fragment.viewModel.removeScannedRow(row) {
                // The result intent is created only on the first removal, so later removals keep
                // the same intent.
                if (fragment.resultIntent == null) {
                    fragment.resultIntent = Intent()
                    fragment.activity?.setResult(Activity.RESULT_OK, fragment.resultIntent)
                }
            }
        else if (!row.isCorrectionEnabled) {
            DialogHelper().showWarningDialog(
                    "Usuwanie pozycji",
                    "Możliwość usuwania pozycji została wyłączona.",
                    fragment.activity!!
            )
            fragment.viewModel.startLoader()
        }
        else {
            DialogHelper().showWarningDialog(
                    "Usuwanie pozycji",
                    "Brak możliwości usunięcia wysłanej pozycji.",
                    fragment.activity!!
            )
            fragment.viewModel.startLoader()
        }
    }
}
