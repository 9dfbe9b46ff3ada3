package pl.selvalor.ks_aow.ui.common.search

/**
 * One entry of a SearchList: the shown name (may be null), its value and an id.
 */
class SearchItem(val name: String?, val value: String, val id: Int)
