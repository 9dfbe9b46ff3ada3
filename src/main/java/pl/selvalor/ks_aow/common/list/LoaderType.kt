/*
 * Integer ids that tell apart the item list and settings screen loaders.
 */
package pl.selvalor.ks_aow.common.list

object LoaderType {
    const val ITEM_LIST_FRAGMENT = 0x01
    const val SETTINGS_FRAGMENT = 0x02
}
