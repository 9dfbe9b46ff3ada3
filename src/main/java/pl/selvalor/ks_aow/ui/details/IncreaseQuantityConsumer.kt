/*
 * Rx consumer that, on each emitted Unit, asks the details fragment to raise the item quantity.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Consumer

internal class IncreaseQuantityConsumer(private val fragment: ItemDetailsFragment) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        fragment.increaseQuanity()
    }

}
