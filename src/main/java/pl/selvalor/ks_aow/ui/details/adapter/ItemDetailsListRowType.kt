/*
 * Row kinds the adapter uses to choose each list layout.
 */
package pl.selvalor.ks_aow.ui.details.adapter

enum class ItemDetailsListRowType {
    LOT, SCAN, SEPARATOR
}
