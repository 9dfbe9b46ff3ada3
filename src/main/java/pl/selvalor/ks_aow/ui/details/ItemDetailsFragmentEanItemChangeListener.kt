/*
 * EAN row change listener whose empty body ignores both the row and the flag.
 */
package pl.selvalor.ks_aow.ui.details

import pl.selvalor.ks_aow.ui.main.adapter.EanRow

object ItemDetailsFragmentEanItemChangeListener: (EanRow, Boolean) -> Unit {

    override fun invoke(
        eanRow: EanRow,
        changed: Boolean
    ) {}
}
