/*
 * A row with only a title, which the adapter binds to the section layout.
 */
package pl.selvalor.ks_aow.ui.settings.adapter

import pl.selvalor.ks_aow.ui.common.adapter.BaseRow

class SectionRow(title: String) : BaseRow(title)
