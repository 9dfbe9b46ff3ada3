/*
 * Reacts to item updates by closing any open fragment dialog and then either filling in the item
 * name fields or asking for notes.
 */
package pl.selvalor.ks_aow.ui.details

import androidx.lifecycle.Observer
import pl.selvalor.ks_aow.pojo.Item

internal class ItemObserver(
    private val fragment: ItemDetailsFragment
) : Observer<Item?> {
    override fun onChanged(item: Item?) {
        // If the fragment has no activity, nothing runs. The dialog is cancelled and cleared
        // before either branch, and a null item shows the notes dialog only when the view model
        // requires notes.
        fragment.activity?.runOnUiThread {
            fragment.dialog?.cancel()
            fragment.dialog = null
            if (item != null) {
                fragment.viewModel.setupItemNameFields()
            } else if (fragment.viewModel.shouldFillNotes()) {
                fragment.showNotesDialog()
            }
        }
    }
}
