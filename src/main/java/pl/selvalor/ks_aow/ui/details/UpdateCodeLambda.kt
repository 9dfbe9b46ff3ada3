/*
 * Posts UpdateCodeRunnable for code to the UI thread when the fragment has an activity.
 */
package pl.selvalor.ks_aow.ui.details

class UpdateCodeLambda(val fragment: ItemDetailsFragment,
                       val code: String): Function0<Unit> {

    override fun invoke() {
        fragment.activity?.runOnUiThread(UpdateCodeRunnable(this))
    }
}
