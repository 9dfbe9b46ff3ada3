package pl.selvalor.ks_aow.ui.details

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

class ItemDetailsFragmentOptionsClearListener(
        private val fragment: ItemDetailsFragment
): DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        // After clearing, the result is set to OK on the UI thread, but only if no resultIntent
        // exists yet and the screen has not been left meanwhile.
        fragment.viewModel.removeAllScannedItems {
            fragment.activity?.runOnUiThread {
                if (fragment.resultIntent == null) {
                    fragment.resultIntent = Intent()
                    fragment.activity?.setResult(Activity.RESULT_OK, fragment.resultIntent)
                }
            }
        }
    }
}
