/*
 * Asks the input method manager to show the soft keyboard for etText; requireContext throws if the
 * fragment is no longer attached when this runs.
 */
package pl.selvalor.ks_aow.ui.details

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class ShowSoftKeyboardRunnable(
        private val fragment: ItemDetailsFragment, private val etText: EditText
    ): Runnable {

    override fun run() {
        val inputMethodManager = (fragment.requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager?)!!
        inputMethodManager.showSoftInput(etText, 0)
    }
}
