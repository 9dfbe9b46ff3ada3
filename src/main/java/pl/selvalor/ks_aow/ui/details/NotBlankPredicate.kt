/*
 * Rx predicate that lets through text with at least one non-whitespace character, so empty or
 * whitespace-only text is filtered out.
 */
package pl.selvalor.ks_aow.ui.details

import io.reactivex.rxjava3.functions.Predicate

internal object NotBlankPredicate : Predicate<CharSequence> {
    @Throws(Throwable::class)
    override fun test(notEmptyText: CharSequence): Boolean {
        return notEmptyText.isNotEmpty() && !notEmptyText.isBlank()
    }
}
