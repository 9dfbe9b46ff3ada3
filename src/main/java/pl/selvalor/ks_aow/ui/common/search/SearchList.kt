/*
 * Ordered, growable list of SearchItem entries; add and clear return the list itself so calls can
 * be chained, and toArray copies the entries into a new array.
 */
package pl.selvalor.ks_aow.ui.common.search

class SearchList {

    private val mSearchItemList: MutableList<SearchItem>

    init {
        mSearchItemList = ArrayList()
    }

    fun add(searchItem: SearchItem): SearchList {
        mSearchItemList.add(searchItem)
        return this
    }

    fun add(name: String?, value: String?, id: Int): SearchList {
        // value!! throws a NullPointerException when value is null; name may stay null.
        val item = SearchItem(name, value!!, id)
        mSearchItemList.add(item)
        return this
    }

    fun count(): Int {
        return mSearchItemList.size
    }

    fun getItem(index: Int): SearchItem {
        return mSearchItemList[index]
    }

    fun clear(): SearchList {
        mSearchItemList.clear()
        return this
    }

    fun toArray(): Array<SearchItem> {
        return mSearchItemList.toTypedArray()
    }
}
