/*
 * Dialog button listener whose click handler does nothing.
 */
package pl.selvalor.ks_aow.ui.main

import android.content.DialogInterface

internal object OptionsNoOpClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //DO nothing
    }
}
