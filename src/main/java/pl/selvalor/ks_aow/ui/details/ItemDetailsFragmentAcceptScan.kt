/*
 * Callable that, on the UI thread, drops focus from the lot and quantity fields, reapplies the
 * view setup for the current edit mode, restarts the view model's loader and hides the keyboard.
 */
package pl.selvalor.ks_aow.ui.details

import android.widget.EditText
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.common.InstantAutoComplete

class ItemDetailsFragmentAcceptScan(
        private val fragment: ItemDetailsFragment
): () -> Unit {

    override fun invoke() {
        // If the fragment has no activity, the block is not run.
        fragment.activity?.runOnUiThread {
            fragment.view!!.findViewById<InstantAutoComplete>(R.id.lotAutoCompleterTextView).clearFocus()
            fragment.view!!.findViewById<EditText>(R.id.quantityEditText).clearFocus()
            fragment.setupEditView(fragment.viewModel.isEditModeEnabled)
            fragment.viewModel.startLoader()
            fragment.hideSoftKeyboard()
        }
    }
}
