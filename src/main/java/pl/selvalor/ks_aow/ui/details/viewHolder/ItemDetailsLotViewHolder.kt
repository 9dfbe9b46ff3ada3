/*
 * Binds one lot row of an item details list. The view references are looked up once when the
 * holder is built. Assigning row pushes its date, lot and quantity into the text views and picks
 * an up or down arrow from its selected flag. Assigning null leaves the previously bound texts and
 * icon on screen, because nothing is cleared.
 */
package pl.selvalor.ks_aow.ui.details.viewHolder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRow
import pl.selvalor.ks_aow.ui.main.viewHolder.setTextString

class ItemDetailsLotViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    var lotNumberTextView: TextView? = itemView.findViewById(R.id.lotNumberTextView)
    var expiryDateTextView: TextView? = itemView.findViewById(R.id.expiryDateTextView)
    var quanityTextView: TextView? = itemView.findViewById(R.id.itemQuantity)
    var unrolledIconImageView: ImageView? = itemView.findViewById(R.id.unrolledIconImageView)

    var row: ItemDetailsListRow? = null
        set(value) {
            field = value
            this.row?.let { row ->
                expiryDateTextView?.setTextString(row.date)
                lotNumberTextView?.setTextString(row.lot)
                quanityTextView?.setTextString(row.quantity)
                // A selected row shows the up arrow and an unselected one the down arrow, so every
                // bind sets the icon explicitly.
                if (row.isSelected) {
                    unrolledIconImageView?.setImageResource(R.drawable.ic_arrow_up)
                } else {
                    unrolledIconImageView?.setImageResource(R.drawable.ic_arrow_down)
                }
            }
        }

}
