/*
 * Kinds of changelog entry; in this code only VERSION_INFO is rendered as a heading.
 */
package pl.selvalor.ks_aow.pojo

enum class ChangelogItemType {
    VERSION_INFO, CHANGE_ITEM_PUBLIC, CHANGE_ITEM_PRIVATE
}
