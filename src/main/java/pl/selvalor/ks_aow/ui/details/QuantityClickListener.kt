/*
 * On click, records a text-field quantity change in the fragment arguments, then shows the code
 * duplication warning for result.
 */
package pl.selvalor.ks_aow.ui.details

import android.view.View
import pl.selvalor.ks_aow.helper.ScannedCodeResult

class QuantityClickListener(
        private val fragment: ItemDetailsFragment,
        private val result: ScannedCodeResult): View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.arguments?.putString("quantityChangeType", "TEXT_FIELD")
        fragment.displayCodeDuplicationWarning(result, true)
    }
}
