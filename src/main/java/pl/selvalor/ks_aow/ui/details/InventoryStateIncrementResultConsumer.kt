/*
 * Raises the quantity unless the parsed result is a 2D code, in which case it shows a duplication
 * warning for that result. It sets no change type argument.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.helper.ScannedCodeResult

internal class InventoryStateIncrementResultConsumer(private val fragment: ItemDetailsFragment, private val parsedCodeResult: ScannedCodeResult) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        if (parsedCodeResult.is2Dcode()) {
            fragment.displayCodeDuplicationWarning(parsedCodeResult, true)
        } else {
            fragment.increaseQuanity()
        }
    }

}
