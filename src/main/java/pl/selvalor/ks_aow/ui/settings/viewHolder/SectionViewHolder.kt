/*
 * Binds a SectionRow to a list item: assigning row stores it and writes its title into the title
 * view.
 */
package pl.selvalor.ks_aow.ui.settings.viewHolder

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.main.viewHolder.setTextString
import pl.selvalor.ks_aow.ui.settings.adapter.SectionRow

class SectionViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    var nameTextView: TextView? = itemView.findViewById<TextView>(R.id.titleTextView)

    var row: SectionRow? = null
        set(value) {
            field = value
            // A null row is stored, but the view keeps whatever text it showed before.
            if (value != null) {
                nameTextView?.setTextString(value.title)
            }
        }
}
