/*
 * Shows a list of EanRow objects as row_item views through ItemViewHolder. Each holder receives
 * the shared ItemsToVerify and the fill callback. A click on a row's view goes to onClickListener
 * together with that row. executeAnimation stores a grouping key, and the next bind of a row with
 * that key animates its background once and then clears the key. setRows replaces the whole list
 * and redraws it.
 */
package pl.selvalor.ks_aow.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.ui.main.viewHolder.ItemViewHolder

class ItemToVerifyListAdapter(
    private val context: Context,
    private val itemsToVerify: ItemsToVerify?,
    private var rows: ArrayList<EanRow>,
    private val onClickListener: (View, EanRow) ->  Unit,
    private val onClickFill:  (EanRow, Boolean) -> Unit
    ) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the pending highlight key, where null means nothing to highlight. A row animates
     * only when it is bound, for example after setRows.
     */
    private var groupingKey: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.row_item, parent, false)

        return ItemViewHolder(context, itemView, onClickFill).apply {
            this.itemsToVerify = this@ItemToVerifyListAdapter.itemsToVerify
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val eanRow = rows[i]
        if (viewHolder is ItemViewHolder) {
            viewHolder.eanRow = eanRow

            // The listener is set on every bind so that it captures the row now at this position,
            // not the row of a recycled holder.
            viewHolder.itemView.setOnClickListener { view -> onClickListener(view, eanRow) }

            viewHolder.eanRow?.let { row ->
                if (row.getGroupingKey() == groupingKey) {
                    viewHolder.animateBackgroundColor()
                    // Clearing the key means the highlight plays only once, on the first matching
                    // bind.
                    groupingKey = null
                }
            }
        }
    }

    fun setRows(contractRealizationsList: ArrayList<EanRow>) {
        rows = contractRealizationsList
        // This rebinds all visible rows, which gives a pending highlight key the chance to match.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        //0 type
        return 0
    }

    override fun getItemCount(): Int = rows.size

    fun executeAnimation(groupingKey: String?) {
        // A null key is ignored, so passing null does not cancel a pending highlight.
        groupingKey?.let {
            this.groupingKey = it
        }
    }
}
