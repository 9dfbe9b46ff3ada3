/*
 * When the view gains focus, records a text-field quantity change in the fragment arguments and
 * shows the duplication warning; losing focus does nothing.
 */
package pl.selvalor.ks_aow.ui.details

import android.view.View
import pl.selvalor.ks_aow.helper.ScannedCodeResult

class QuantityFocusChangeListener(
        private val fragment: ItemDetailsFragment,
        private val result: ScannedCodeResult): View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, isFocused: Boolean) {
        if (isFocused) {
            fragment.arguments?.putString("quantityChangeType", "TEXT_FIELD")
            fragment.displayCodeDuplicationWarning(result, true)
        }
    }
}
