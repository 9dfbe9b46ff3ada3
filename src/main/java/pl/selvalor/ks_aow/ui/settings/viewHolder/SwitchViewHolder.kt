/*
 * Binds a SwitchRow to a list item by copying its title and on/off state into a text view and a
 * checkbox whenever row is assigned.
 */
package pl.selvalor.ks_aow.ui.settings.viewHolder

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.main.viewHolder.setTextString
import pl.selvalor.ks_aow.ui.settings.adapter.SwitchRow

class SwitchViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    var nameTextView: TextView? = itemView.findViewById<TextView>(R.id.titleTextView)
    var checkBox: CheckBox? = itemView.findViewById<CheckBox>(R.id.checkBox)

    init {
        // Taps on the checkbox do not toggle it, so its checked state changes only when a row is
        // assigned and row.isOn is copied in.
        checkBox?.isClickable = false
    }

    var row: SwitchRow? = null
        set(value) {
            field = value
            // Assigning null keeps the previous title and checked state on screen.
            if (value != null) {
                nameTextView?.setTextString(value.title)
                checkBox?.isChecked = value.isOn
            }
        }
}
