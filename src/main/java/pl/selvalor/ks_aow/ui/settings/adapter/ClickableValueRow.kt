/*
 * A value row with a click callback that receives the row.
 */
package pl.selvalor.ks_aow.ui.settings.adapter

class ClickableValueRow(title: String, value: String, var onClick: (ClickableValueRow) -> Unit) : ValueRow(title, value)
