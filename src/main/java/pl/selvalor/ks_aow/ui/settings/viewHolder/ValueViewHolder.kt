/*
 * Binds a ValueRow to a list item: assigning row writes its title and value into two text views,
 * each skipped if its view was not found in the layout.
 */
package pl.selvalor.ks_aow.ui.settings.viewHolder

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.main.viewHolder.setTextString
import pl.selvalor.ks_aow.ui.settings.adapter.ValueRow

class ValueViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    var nameTextView: TextView? = itemView.findViewById<TextView>(R.id.titleTextView)
    var valueTextView: TextView? = itemView.findViewById<TextView>(R.id.valueTextView)

    var row: ValueRow? = null
        set(value) {
            field = value
            // A null row is stored, but both views keep the text they showed before.
            if (value != null) {
                nameTextView?.setTextString(value.title)
                valueTextView?.setTextString(value.value)
            }
        }
}
