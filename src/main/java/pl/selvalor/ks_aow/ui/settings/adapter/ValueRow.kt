/*
 * A titled row with a changeable text value, open so ClickableValueRow can extend it.
 */
package pl.selvalor.ks_aow.ui.settings.adapter

import pl.selvalor.ks_aow.ui.common.adapter.BaseRow

open class ValueRow(title: String, var value: String) : BaseRow(title)
