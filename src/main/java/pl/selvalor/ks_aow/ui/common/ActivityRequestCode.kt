/*
 * Request codes passed to startActivityForResult, one distinct value per launched screen.
 */
package pl.selvalor.ks_aow.ui.common

object ActivityRequestCode {
    const val ITEMS_TO_VERIFY_ACTIVITY = 2
    const val ITEM_TO_VERIFY_DETAILS_ACTIVITY = 3
    const val SETTINGS_ACTIVITY = 4
    const val CHANGELOG_ACTIVITY = 5
}
