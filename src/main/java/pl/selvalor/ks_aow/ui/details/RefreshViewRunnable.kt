/*
 * Runs on the UI thread to call setupView on the lambda's fragment.
 */
package pl.selvalor.ks_aow.ui.details

class RefreshViewRunnable(private val outer: RefreshViewLambda): Runnable {

    override fun run() {
        outer.fragment.setupView()
    }
}
