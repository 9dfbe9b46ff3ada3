/*
 * Rx consumer that records INCREMENT as the change type in the fragment's arguments, if it has
 * any, and then raises the quantity.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Consumer

internal class IncrementQuantityConsumer (private val fragment: ItemDetailsFragment) : Consumer<Unit> {
    @Throws(Throwable::class)
    override fun accept(unit: Unit) {
        fragment.arguments?.putString("quantityChangeType", "INCREMENT")
        fragment.increaseQuanity()
    }

}
