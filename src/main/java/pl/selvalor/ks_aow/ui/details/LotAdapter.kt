/*
 * Shows lots as rows with their lot number and expiry date, and filters them by lot number. Each
 * filter pass scans the copy tempUserDetails and collects case-insensitive substring matches into
 * a new suggestions list. publishResults then replaces the adapter's items with those matches.
 * Because the adapter's own items are cleared and refilled, the copy is what keeps the full set
 * available to later passes.
 */
package pl.selvalor.ks_aow.ui.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import pl.selvalor.ks_aow.R
import java.util.Locale

class LotAdapter(context: Context?, userDetails: List<Lot>) :
    ArrayAdapter<Lot>(context!!, android.R.layout.simple_list_item_1, userDetails) {

    var userDetails: List<Lot> = userDetails
    /**
     * Copy taken at construction; filtering reads only this, so later changes to userDetails are
     * not searched.
     */
    var tempUserDetails: ArrayList<Lot> = ArrayList(userDetails)
    /**
     * Replaced on every filter pass, so a pass never changes the results of one still being
     * published.
     */
    var suggestions: ArrayList<Lot> = ArrayList(userDetails)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val lot: Lot? = getItem(position)
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_lot, parent, false)
        }
        val lotTextView = view?.findViewById<TextView>(R.id.lotTextView)
        val expiryDateTextView = view?.findViewById<TextView>(R.id.expiryDateTextView)
        if (lot != null) {
            lotTextView?.text = lot.lot
            expiryDateTextView?.text = lot.expiryDate
        }
        return view!!
    }

    override fun getFilter(): Filter {
        return myFilter
    }

    var myFilter: Filter = object : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            return (resultValue as Lot).lot
        }

        override fun performFiltering(constraint: CharSequence): FilterResults {
            suggestions = ArrayList()
            for (item in tempUserDetails) {
                // Example: the constraint "ab1" matches lot "LOT-AB12", since both sides are
                // lowercased with the default locale.
                if (item.lot.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                    suggestions.add(item)
                }
            }
            val filterResults = FilterResults()
            filterResults.values = suggestions
            filterResults.count = suggestions.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            val c = results.values as ArrayList<Lot>
            // With zero matches the current rows stay as they are, rather than the list going
            // empty.
            if (results.count > 0) {
                clear()
                for (lot in c) {
                    add(lot)
                    notifyDataSetChanged()
                }
            }
        }
    }
}
