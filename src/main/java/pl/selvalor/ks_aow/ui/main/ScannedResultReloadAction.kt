/*
 * Reloads the owner fragment's list, switching to the UI thread first.
 */
package pl.selvalor.ks_aow.ui.main

class ScannedResultReloadAction(private val owner: ScannedResultHandler):()->Unit {
    override fun invoke() {
        owner.fragment.requireActivity().runOnUiThread { owner.fragment.startLoader() }
    }
}
