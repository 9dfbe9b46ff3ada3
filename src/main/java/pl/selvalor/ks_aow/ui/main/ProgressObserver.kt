/*
 * Forwards each progress value to the fragment's open progress dialog on the UI thread, and
 * ignores values while no dialog exists.
 */
package pl.selvalor.ks_aow.ui.main

import androidx.lifecycle.Observer

/** Progress observer
 *
 */
internal class ProgressObserver constructor(private val fragment: ItemsToVerifyFragment) :
    Observer<Int> {

    override fun onChanged(value: Int) {
        val progressDialog = fragment.progressDialog
        if (progressDialog != null) {
            fragment.requireActivity().runOnUiThread(Runnable {
                progressDialog.updateProgress(value)
            })

        }
    }
}
