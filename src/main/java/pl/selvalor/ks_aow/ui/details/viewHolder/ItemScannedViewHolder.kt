/*
 * Binds a scanned item into a row showing its expiry date, lot number and quantity, using the
 * item's own formatting for the date and quantity.
 */
package pl.selvalor.ks_aow.ui.details.viewHolder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.ui.main.viewHolder.setTextString

class ItemScannedViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    var lotNumberTextView: TextView? = itemView.findViewById(R.id.lotNumberTextView)
    var lotNumberTitleTextView: TextView? = itemView.findViewById(R.id.lotNumberTitleTextView)
    var expiryDateTextView: TextView? = itemView.findViewById(R.id.expiryDateTextView)
    var expiryDateTitleTextView: TextView? = itemView.findViewById(R.id.expiryDateTextTitleView)
    var quanityTextView: TextView? = itemView.findViewById(R.id.itemQuantity)

    var scannedItem: ScannedItem? = null
        set(value) {
            field = value
            this.scannedItem?.let { scannedItem ->
                expiryDateTextView?.setTextString(scannedItem.formattedExpiryDate())
                // Each title is hidden with GONE when its value text is null or blank after
                // binding, so its label disappears along with the missing value; for example, an
                // empty lotNumber also removes the lot title.
                expiryDateTitleTextView?.visibility = if (expiryDateTextView?.text.isNullOrBlank()) View.GONE else View.VISIBLE
                lotNumberTextView?.setTextString(scannedItem.lotNumber)
                lotNumberTitleTextView?.visibility = if (lotNumberTextView?.text.isNullOrBlank()) View.GONE else View.VISIBLE
                quanityTextView?.setTextString(scannedItem.formattedQuantity())
            }
        }
}
