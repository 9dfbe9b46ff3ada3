/*
 * Records INCREMENT as the change type in the fragment arguments. It then either raises the
 * quantity or, for a 2D code, shows a duplication warning built from the parsed scan result.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.helper.ScannedCodeResult

internal class InventoryModeIncrementResultConsumer(private val fragment: ItemDetailsFragment, private val parsedCodeResult: ScannedCodeResult, val incrementMode: Boolean) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        fragment.arguments?.putString("quantityChangeType", "INCREMENT")
        // The warning applies only when incrementMode is false; otherwise even 2D codes raise the
        // quantity.
        if (parsedCodeResult.is2Dcode() && !incrementMode) {
            fragment.displayCodeDuplicationWarning(parsedCodeResult, true)
        } else {
            fragment.increaseQuanity()
        }
    }
}
