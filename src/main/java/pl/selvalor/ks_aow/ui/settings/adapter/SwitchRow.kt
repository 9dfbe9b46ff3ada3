/*
 * A titled on/off row whose callback gets the new state and the row.
 */
package pl.selvalor.ks_aow.ui.settings.adapter

import pl.selvalor.ks_aow.ui.common.adapter.BaseRow

class SwitchRow(title: String, var isOn: Boolean, var onClick: (Boolean, SwitchRow) -> Unit) : BaseRow(title)
