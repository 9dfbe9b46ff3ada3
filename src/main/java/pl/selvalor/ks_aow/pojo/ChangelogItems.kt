/*
 * Builds one HTML string from an ordered list of changelog entries, opening a ul after each
 * version heading and closing it before the next heading and after the last item.
 */
package pl.selvalor.ks_aow.pojo

class ChangelogItems {

    var items: ArrayList<ChangelogItem> = ArrayList()

    fun toHtml(): String {
        var result = ""

        // For [VERSION_INFO a, CHANGE b, VERSION_INFO c, CHANGE d] the output is
        // <h2>a</h2><ul><li>b</li></ul><hr><h2>c</h2><ul><li>d</li></ul>; an empty list gives a
        // fixed placeholder text.
        if (items.size > 0) {
            items.forEachIndexed { index, changelogItem ->
                if (ChangelogItemType.VERSION_INFO === changelogItem.type) {
                    if (index > 0) {
                        result += "</ul>"
                        result += "<hr>"
                    }
                    result += changelogItem.toHtml()
                    result += "<ul>"
                } else {
                    result += changelogItem.toHtml()
                }
                if (index == items.size - 1) {
                    result += "</ul>"
                }
            }
        } else {
            result += "Brak danych"
        }

        return result
    }

}
