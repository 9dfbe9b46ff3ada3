/*
 * Dialog button listener with an empty body, for buttons that need no action.
 */
package pl.selvalor.ks_aow.ui.details

import android.content.DialogInterface

object ItemDetailsFragmentNoOpClickListener: DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {}
}
