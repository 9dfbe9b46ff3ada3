/*
 * RxJava filter that passes only text with some non-whitespace character.
 */
package pl.selvalor.ks_aow.ui.main

import io.reactivex.rxjava3.functions.Predicate

class NonBlankTextFilter:Predicate<CharSequence> {
    override fun test(b: CharSequence): Boolean = b.isNotEmpty() && b.isNotBlank()
}
