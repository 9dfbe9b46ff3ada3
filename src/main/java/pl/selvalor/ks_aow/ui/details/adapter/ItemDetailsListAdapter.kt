/*
 * Displays a flat list of ItemDetailsListRow objects in a RecyclerView, choosing one of five
 * layouts per row from its rowType and isHeader flag. getItemViewType maps each row to a view-type
 * code. onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands lot
 * and scan rows to their holders and wires their clicks. Rows are replaced as a whole through
 * setRows, which redraws the entire list.
 */
package pl.selvalor.ks_aow.ui.details.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.details.viewHolder.ItemDetailsLotViewHolder
import pl.selvalor.ks_aow.ui.details.viewHolder.ItemDetailsScannedItemViewHolder
import pl.selvalor.ks_aow.ui.details.viewHolder.ItemScannedViewHolder
import pl.selvalor.ks_aow.ui.main.adapter.EanRow
import pl.selvalor.ks_aow.ui.main.viewHolder.ItemViewHolder

/**
 * onClickListener fires when a bound lot row is tapped. onRemoveListener is given to scanned-item
 * holders. onClickFill is passed to the ItemViewHolder instances used for separators and headers.
 */
class ItemDetailsListAdapter(private val context: Context,
                             private var rows: List<ItemDetailsListRow>,
                             private val onClickListener: (View, ItemDetailsListRow)-> Unit,
                             private val onRemoveListener: (ItemDetailsListRow) -> Unit,
                             private var onClickFill: ((EanRow, Boolean) -> Unit)
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    private val mContext: Context = context
    private var guid: String? = null

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder, so each
     * value must stay distinct.
     */
    companion object {
        private const val TYPE_SEPARATOR = 0
        private const val TYPE_LOT_OPTIONAL_HEADER = 1
        private const val TYPE_LOT = 2
        private const val TYPE_SCANNED_OPTIONAL_HEADER = 3
        private const val TYPE_SCANNED = 4
    }

    override fun getItemViewType(position: Int): Int
    {
        val row = rows[position]
        // The header checks come before the plain LOT and SCAN checks because a header row also
        // matches those. For example, a LOT row with isHeader true yields 1, not 2.
        return when {
            row.rowType === ItemDetailsListRowType.SEPARATOR -> TYPE_SEPARATOR
            (row.rowType === ItemDetailsListRowType.LOT && row.isHeader) -> TYPE_LOT_OPTIONAL_HEADER
            row.rowType === ItemDetailsListRowType.LOT -> TYPE_LOT
            (row.rowType === ItemDetailsListRowType.SCAN && row.isHeader) -> TYPE_SCANNED_OPTIONAL_HEADER
            row.rowType === ItemDetailsListRowType.SCAN -> TYPE_SCANNED
            else -> TYPE_SEPARATOR
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return when (viewType) {
            TYPE_SEPARATOR -> {
                return ItemViewHolder(mContext,
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_sid_scanned_item_separator, viewGroup, false), onClickFill)
            }

            TYPE_LOT_OPTIONAL_HEADER -> {
                return ItemViewHolder(mContext,
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_sid_lot_header, viewGroup, false), onClickFill)
            }

            TYPE_LOT -> {
                return ItemDetailsLotViewHolder(mContext,
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_sid_lot, viewGroup, false))
            }

            TYPE_SCANNED_OPTIONAL_HEADER -> {
                return ItemViewHolder(mContext,
                    LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.row_sid_scanned_item_header, viewGroup, false), onClickFill)
            }

            TYPE_SCANNED -> {
                // The remove lambda forwards the row chosen in the holder to onRemoveListener.
                return ItemDetailsScannedItemViewHolder(mContext,
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.row_sid_scanned_item, viewGroup, false)
                ) { row -> onRemoveListener(row) }
            }

            else -> {
                return ItemScannedViewHolder(mContext,
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.row_sid_scanned_item_separator, viewGroup, false))
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val item = rows[i]

        // A lot row without itemToVerifyGuid is given no row and no click handler, and falls
        // through to the final branch.
        if(viewHolder is ItemDetailsLotViewHolder && item.itemToVerifyGuid != null) {
            viewHolder.row = item
            viewHolder.itemView.setOnClickListener { v -> onClickListener(v, item) }
        }
        else if (viewHolder is ItemDetailsScannedItemViewHolder) {
            viewHolder.row = item
            // Scanned rows get an empty listener, so a recycled view keeps no lot-row handler from
            // an earlier binding.
            viewHolder.itemView.setOnClickListener {}
        }
        else {
            viewHolder.itemView.setOnClickListener {}
        }
    }

    /**
     * Stores the passed list reference as is and refreshes every row. Later changes to that same
     * list show up only after another notify.
     */
    fun setRows(contractRealizationsList: List<ItemDetailsListRow>)
    {
        this.rows = contractRealizationsList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int
    {
        return rows.size
    }

    fun executeAnimation(guid: String?) {
        if (guid != null)
            this.guid = guid
    }
}
