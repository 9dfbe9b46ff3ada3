/*
 * Observer that hands results carrying a response to the view model while the fragment has an
 * activity, then restarts the loader on that activity's UI thread once the update calls back.
 */
package pl.selvalor.ks_aow.ui.details

import androidx.lifecycle.Observer
import pl.selvalor.ks_aow.modelService.KowalResults

class ItemDetailsFragmentResultsObserver(
    private val fragment: ItemDetailsFragment
): Observer<KowalResults> {

    override fun onChanged(
        results: KowalResults
    ) {
        val activity = fragment.activity
        if (results.response != null && activity != null)
            fragment.viewModel.updateKowalInformation(results) {
                activity.runOnUiThread { fragment.viewModel.startLoader() }
            }
    }
}
