/*
 * Renders one changelog entry as an HTML fragment: an h2 heading for VERSION_INFO and a list item
 * for every other type, public or private alike.
 */
package pl.selvalor.ks_aow.pojo

class ChangelogItem(val id: Int, val value: String, val type: ChangelogItemType) {

    fun toHtml(): String {
        var result = ""
        if (ChangelogItemType.VERSION_INFO === type) {
            result += "<h2>" + value + "</h2>"
        } else {
            result += "<li>" + value + "</li>"
        }
        return result
    }

}
