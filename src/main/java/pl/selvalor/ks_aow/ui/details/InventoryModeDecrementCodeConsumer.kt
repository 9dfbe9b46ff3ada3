/*
 * Records DECREMENT as the change type in the fragment arguments. It then either lowers the
 * quantity or, for a 2D code, shows a duplication warning built from the raw scanned string.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.helper.ScannedCodeResult

internal class InventoryModeDecrementCodeConsumer(private val fragment: ItemDetailsFragment, private val result: ScannedCodeResult, private val incrementMode: Boolean, private val currentScannedCode: String) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        fragment.arguments?.putString("quantityChangeType", "DECREMENT")
        // The warning replaces the decrease only when incrementMode is false; in increment mode
        // every code lowers the quantity.
        if (result.is2Dcode() && !incrementMode) {
            fragment.displayCodeDuplicationWarning(currentScannedCode, true)
        } else {
            fragment.decreaseQuanity()
        }
    }
}
