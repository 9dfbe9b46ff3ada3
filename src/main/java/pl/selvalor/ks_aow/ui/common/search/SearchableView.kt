package pl.selvalor.ks_aow.ui.common.search

/**
 * Finalize undoes what init does, so whatever init hides should be restored in finalizeSearchView.
 */
interface SearchableView {
    fun initSearchView()                                // perform initialization actions e.g. hide custom toolbars etc
    fun finalizeSearchView()                            // perform final action e.g. show custom toolbars etc

    fun showSearchView()                                // should make the view visible and prepare for use
    fun hideSearchView()                                // should hide the search view
    fun isSearchViewVisible(): Boolean                  // should return True if SearchView is currently visible on screen
}
