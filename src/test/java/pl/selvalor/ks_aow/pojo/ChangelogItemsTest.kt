/*
 * Checks that ChangelogItems.toHtml makes each VERSION_INFO item a heading that opens a list of
 * the changes after it, closes that list and adds a rule before the next version, and closes the
 * last list at the end.
 */
package pl.selvalor.ks_aow.pojo

import org.junit.Assert.assertEquals
import org.junit.Test

class ChangelogItemsTest {

    @Test
    fun eachVersionClosesThePreviousListAndTheLastItemClosesItsOwn() {
        val items = ChangelogItems()
        items.items.add(ChangelogItem(1, "1.145", ChangelogItemType.VERSION_INFO))
        items.items.add(ChangelogItem(2, "Nowość", ChangelogItemType.CHANGE_ITEM_PUBLIC))
        items.items.add(ChangelogItem(3, "1.144", ChangelogItemType.VERSION_INFO))
        items.items.add(ChangelogItem(4, "Poprawka", ChangelogItemType.CHANGE_ITEM_PUBLIC))

        assertEquals(
            "<h2>1.145</h2><ul><li>Nowość</li></ul><hr><h2>1.144</h2><ul><li>Poprawka</li></ul>",
            items.toHtml()
        )
        // With no items the fixed placeholder text comes back instead of HTML.
        assertEquals("Brak danych", ChangelogItems().toHtml())
    }
}
