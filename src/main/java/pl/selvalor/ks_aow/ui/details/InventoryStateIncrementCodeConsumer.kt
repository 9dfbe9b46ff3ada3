/*
 * Raises the quantity unless the scan is a 2D code, in which case it shows a duplication warning
 * for the raw scanned string. Unlike the mode consumers, it sets no change type and takes no mode
 * flag.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.helper.ScannedCodeResult

 internal class InventoryStateIncrementCodeConsumer(private val fragment: ItemDetailsFragment, private val result: ScannedCodeResult, private val currentScannedCode: String) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        if (result.is2Dcode()) {
            fragment.displayCodeDuplicationWarning(currentScannedCode, true)
        } else {
            fragment.increaseQuanity()
        }
    }

}
