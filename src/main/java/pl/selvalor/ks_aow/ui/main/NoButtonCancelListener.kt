/*
 * Dialog button listener that only cancels the dialog it belongs to.
 */
package pl.selvalor.ks_aow.ui.main

import android.content.DialogInterface

internal object NoButtonCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
