/*
 * Asks for notes about an item that has no code. Confirming opens the item details screen with the
 * notes wrapped as a NOTES ScannedCode for the view model's current guid. The result holder is
 * shared between the dialog and onConfirm, so the text read at confirm time is whatever the dialog
 * last stored there.
 */
package pl.selvalor.ks_aow.ui.main

import android.content.DialogInterface
import android.text.InputType
import android.view.View
import com.rey.material.widget.FloatingActionButton
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.common.ResultValue
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedCodeSource
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.ui.common.AOWActivityManager

class NotesDialogOpener(private val fragment: ItemsToVerifyFragment): (View) -> Unit {
    override fun invoke(v: View) {
        // The holder is passed to getTextDialog and read back in onConfirm.
        val result= ResultValue<String?>("")
        // The String cast on the holder's value throws if it has become null by confirm time.
        val onConfirm = DialogInterface.OnClickListener { dialog, _ ->
            val notes = result.get() as String
            AOWActivityManager().showItemDetailsActivity(
                fragment.requireActivity(),
                ScannedCode(
                    ScannedCodeSource.NONE,
                    notes,
                    ScannedCodeType.NOTES
                ),
                "",
                fragment.viewModel.itemsToVerifyGuid!!,
                "",
                false,
                true
            )
            // The dialog is cancelled only after the details screen has been requested.
            dialog.cancel()
        }
        val onCancel = NoButtonCancelListener
        result.set("")
        // The text is limited to notesMaxLength characters.
        val getDialog = DialogHelper().getTextDialog(
            fragment.requireContext(),
            fragment.requireContext().getString(R.string.dialog_notes_for_item_without_code_title),
            fragment.requireContext().getString(R.string.dialog_notes_for_item_without_code_message),
                InputType.TYPE_CLASS_TEXT,
                true,
                onConfirm,
                onCancel,
                result,
                CommonConsts.notesMaxLength,
                1)
    // If getTextDialog returns null, nothing is shown, but the button below is still re-enabled.
    getDialog?.show()
        // The add button is re-enabled and made clickable right after show returns, without
        // waiting for the dialog to close.
        fragment.requireView()
        .findViewById<FloatingActionButton>(R.id.addScannedItemButton).run {
            this.isEnabled = true
        }
        fragment.requireView()
            .findViewById<FloatingActionButton>(R.id.addScannedItemButton).run {
            this.isClickable = true
        }
    }
}
