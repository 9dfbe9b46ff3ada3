/*
 * Accepts the current scan right away, or first asks for confirmation through a dialog when the
 * lot text is too long.
 */
package pl.selvalor.ks_aow.ui.details

import com.thecode.aestheticdialogs.AestheticDialog
import com.thecode.aestheticdialogs.OnDialogClickListener
import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.common.InstantAutoComplete

internal class LotLengthCheckConsumer(private val fragment: ItemDetailsFragment) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        val lotTextView = fragment.view!!
            .findViewById<InstantAutoComplete>(R.id.lotAutoCompleterTextView)
        // Lots longer than 25 characters have to be confirmed before the scan is accepted
        if (lotTextView.text.length > 25) {
            // In this branch acceptScan is called only from the dialog's click handler, after the
            // dialog has been dismissed.
            fragment.showLotToLongDialog(object : OnDialogClickListener {
                override fun onClick(dialog: AestheticDialog.Builder) {
                    dialog.dismiss()
                    fragment.acceptScan()
                }
            })
        } else {
            fragment.acceptScan()
        }
    }
}
