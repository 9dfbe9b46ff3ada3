/*
 * Posts RefreshViewRunnable to the UI thread, skipped if the fragment has no activity.
 */
package pl.selvalor.ks_aow.ui.details

class RefreshViewLambda(val fragment: ItemDetailsFragment): Function0<Unit> {

    override fun invoke() {
        fragment.activity?.runOnUiThread(RefreshViewRunnable(this))
    }
}
