/*
 * Adapts a list of BaseRow objects to a RecyclerView and picks a layout and view holder for each
 * row class. getItemViewType turns each row's class into a RowType ordinal. onCreateViewHolder
 * inflates the layout that matches that ordinal. onBindViewHolder casts the row back to its class
 * and sets up click handling. setRows replaces the whole list at once.
 */
package pl.selvalor.ks_aow.ui.settings.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.common.adapter.BaseRow
import pl.selvalor.ks_aow.ui.settings.viewHolder.SectionViewHolder
import pl.selvalor.ks_aow.ui.settings.viewHolder.SwitchViewHolder
import pl.selvalor.ks_aow.ui.settings.viewHolder.ValueViewHolder

class SettingsListAdapter(private val context: Context, private var rows: ArrayList<BaseRow>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mContext: Context = context
    private var guid: String? = null

    /**
     * The ordinals are used as RecyclerView view-type ints on both the producing and the consuming
     * side, so both stay in step.
     */
    enum class RowType {
        SECTION_ROW, SWITCH_ROW, VALUE_ROW, CLICKABLE_ROW
    }

    /**
     * The checks run top to bottom, and ClickableValueRow extends ValueRow, so it passes the first
     * check. Rows must be ValueRow (or a subclass), SwitchRow or SectionRow. Any other class falls
     * through to SECTION_ROW, and onBindViewHolder then casts it to SectionRow.
     */
    override fun getItemViewType(position: Int): Int {

        rows[position].let {
            return if (it is ValueRow) {
                RowType.VALUE_ROW.ordinal
            } else if (it is SwitchRow) {
                RowType.SWITCH_ROW.ordinal
            } else if (it is SwitchRow) {
                RowType.SWITCH_ROW.ordinal
            } else if (it is ClickableValueRow) {
                RowType.CLICKABLE_ROW.ordinal
            } else {
                RowType.SECTION_ROW.ordinal
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The value and clickable types share row_value and ValueViewHolder. Binding then tells
        // them apart by the row's class, not by the view type.
        return if (viewType == RowType.VALUE_ROW.ordinal) {
            val contactView = LayoutInflater.from(context).inflate(R.layout.row_value, parent, false)
            ValueViewHolder(mContext, contactView)
        } else if (viewType == RowType.CLICKABLE_ROW.ordinal) {
            val contactView = LayoutInflater.from(context).inflate(R.layout.row_value, parent, false)
            ValueViewHolder(mContext, contactView)
        } else if (viewType == RowType.SWITCH_ROW.ordinal) {
            val contactView = LayoutInflater.from(context).inflate(R.layout.row_switch, parent, false)
            SwitchViewHolder(mContext, contactView)
        } else {
            val contactView = LayoutInflater.from(context).inflate(R.layout.row_section, parent, false)
            SectionViewHolder(mContext, contactView)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {


        val row = rows[i]
        when (viewHolder) {
            is SwitchViewHolder -> {
                // A tap flips the checkbox by hand and passes the new state and the row to the
                // callback. If checkBox is null, it reads as unchecked, so the callback gets true.
                val row = row as SwitchRow
                viewHolder.itemView.setOnClickListener {
                    val toggled = viewHolder.checkBox?.isChecked != true
                    viewHolder.checkBox?.isChecked = toggled
                    row.onClick(toggled, row)
                }
                viewHolder.row = row
            }
            is ValueViewHolder -> {
                when (row) {
                    is ClickableValueRow -> {
                        viewHolder.row = row
                        viewHolder.itemView.setOnClickListener {
                            row.onClick(row)
                        }
                    }
                    else -> {
                        viewHolder.row = row as ValueRow
                        // The listener must be cleared because holders are recycled. A holder last
                        // bound to a clickable row would otherwise keep that row's handler.
                        viewHolder.itemView.setOnClickListener(null)
                    }
                }
            }
            else -> {
                (viewHolder as SectionViewHolder).row = row as SectionRow
            }
        }
    }

    /**
     * Swaps the list reference rather than copying its contents, then redraws every row.
     */
    fun setRows(contractRealizationsList: ArrayList<BaseRow>) {
        this.rows = contractRealizationsList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * A null guid leaves the value stored earlier in place.
     */
    fun executeAnimation(guid: String?) {
        if (guid != null) {
            this.guid = guid
        }
    }
}
