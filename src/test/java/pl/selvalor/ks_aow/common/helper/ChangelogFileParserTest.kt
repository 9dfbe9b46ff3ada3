/*
 * Parses a small changelog held in a string and compares the item types and values, once as an
 * ordinary device and once as the active test device.
 */
package pl.selvalor.ks_aow.common.helper

import org.junit.Assert.assertEquals
import org.junit.Test
import pl.selvalor.ks_aow.pojo.ChangelogItemType.CHANGE_ITEM_PRIVATE
import pl.selvalor.ks_aow.pojo.ChangelogItemType.CHANGE_ITEM_PUBLIC
import pl.selvalor.ks_aow.pojo.ChangelogItemType.VERSION_INFO
import java.io.StringReader

class ChangelogFileParserTest {

    /**
     * "v:" marks a version, "+:" a public change and "-:" a private one. The blank line and "bez
     * znacznika" have no marker and are skipped, and " Nowy dokument " comes back trimmed.
     */
    private val changelog = "v:1.145\n+:Skanowanie aparatem\n\n-:Poprawka testowa\nbez znacznika\nv:1.144\n+: Nowy dokument \n"

    private fun parse(activeTestDevice: Boolean) =
        ChangelogFileParser().parseChangelog(StringReader(changelog), activeTestDevice).items.map { it.type to it.value }

    @Test
    fun privateChangesOnlyOnActiveTestDeviceBlankAndUnmarkedLinesSkipped() {
        assertEquals(
            listOf(VERSION_INFO to "1.145", CHANGE_ITEM_PUBLIC to "Skanowanie aparatem", VERSION_INFO to "1.144", CHANGE_ITEM_PUBLIC to "Nowy dokument"),
            parse(false)
        )
        // The private change appears in file order, under its own version.
        assertEquals(
            listOf(VERSION_INFO to "1.145", CHANGE_ITEM_PUBLIC to "Skanowanie aparatem", CHANGE_ITEM_PRIVATE to "Poprawka testowa",
                VERSION_INFO to "1.144", CHANGE_ITEM_PUBLIC to "Nowy dokument"),
            parse(true)
        )
    }
}
