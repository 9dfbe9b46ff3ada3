/*
 * Dialog button listener that cancels the dialog whichever button was pressed.
 */
package pl.selvalor.ks_aow.ui.details

import android.content.DialogInterface

object ItemDetailsFragmentCancelClickListener: DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        di.cancel()
    }
}
