/*
 * Binds one scanned-item row of an item details list. Its right-hand view hands the current row to
 * a remove callback supplied by the caller. Assigning row fills the date, quantity and info text.
 * It then styles the row from its flags: the removal background colour, editing emphasis, an error
 * or warning icon, and a checkmark or error icon from the scanned item's verification result.
 */
package pl.selvalor.ks_aow.ui.details.viewHolder

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRow
import pl.selvalor.ks_aow.ui.main.viewHolder.setTextString

class ItemDetailsScannedItemViewHolder(private val context: Context, itemView: View, onRemoveClick: ((row: ItemDetailsListRow) -> (Unit))) : RecyclerView.ViewHolder(itemView) {

    var expiryDateTextView: TextView? = itemView.findViewById(R.id.expiryDateTextView)
    var quanityTextView: TextView? = itemView.findViewById(R.id.itemQuantity)
    var infoTextView: TextView? = itemView.findViewById(R.id.infoTextView)
    var rightView: ImageView? = itemView.findViewById(R.id.rightView)
    var kowalStateIageView: ImageView? = itemView.findViewById(R.id.kowalState)
    var stateImageView: ImageView? = itemView.findViewById(R.id.stateImageView)

    init {
        // The listener reads row at click time instead of capturing a value, so a recycled holder
        // passes whichever row it currently shows; a click before any row is bound does nothing.
        rightView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (row != null) {
                    onRemoveClick.invoke(row!!)
                }
            }
        })
    }

    var row: ItemDetailsListRow? = null
        set(value) {
            field = value
            this.row?.let { row ->
                expiryDateTextView?.setTextString(row.date)
                quanityTextView?.setTextString(row.quantity)
                // canRemove selects the dark red background; every other case gets light red.
                rightView?.setBackgroundColor(ContextCompat.getColor(context, if (row != null) {
                    if (row.canRemove) {
                            R.color.dark_red_color
                        } else {
                            R.color.light_red_color
                        }
                    } else {
                        R.color.light_red_color
                    }
                ))

                // Editing rows get bold blue date and quantity. The else branch resets both to
                // normal black text, so a recycled view does not keep emphasis from an earlier
                // row.
                if (row != null && row.isEditing) {
                    expiryDateTextView?.setTextColor(context.getColor(R.color.blue_color))
                    expiryDateTextView?.setTypeface(null, Typeface.BOLD)
                    quanityTextView?.setTextColor(context.getColor(R.color.blue_color))
                    quanityTextView?.setTypeface(null, Typeface.BOLD)
                } else {
                    expiryDateTextView?.setTextColor(context.getColor(R.color.black_text))
                    expiryDateTextView?.setTypeface(null, Typeface.NORMAL)
                    quanityTextView?.setTextColor(context.getColor(R.color.black_text))
                    quanityTextView?.setTypeface(null, Typeface.NORMAL)
                }

                infoTextView?.setText(row.info)

                // show error icon if there is error or warning
                stateImageView?.visibility = if (row.isError || row.isWarning) {
                    View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space in the layout when there
                    // is neither an error nor a warning.
                    View.INVISIBLE
                }

                // The icon is chosen even when hidden, and error wins, so a row flagged as both
                // error and warning shows the error icon.
                stateImageView?.setImageResource(if (row.isError) {
                    R.drawable.ic_error
                } else {
                    R.drawable.ic_warning
                })

                // kowalVerificationResult is a nullable Boolean: true shows the checkmark, false
                // shows the error icon, and null hides the view with GONE so it takes no space.
                if (row?.scannedItem?.kowalVerificationResult != null && row?.scannedItem?.kowalVerificationResult == true) {
                    // verification succeeded
                    kowalStateIageView?.setImageResource(R.drawable.ic_checkmark)
                    kowalStateIageView?.visibility = View.VISIBLE
                } else if (row?.scannedItem?.kowalVerificationResult != null && row?.scannedItem?.kowalVerificationResult == false) {
                    // verification failed
                    kowalStateIageView?.setImageResource(R.drawable.ic_error)
                    kowalStateIageView?.visibility = View.VISIBLE
                } else {
                    // no verification result
                    kowalStateIageView?.visibility = View.GONE
                }
            }
        }

}
