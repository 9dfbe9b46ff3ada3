package pl.selvalor.ks_aow.common.helper

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.pojo.ChangelogItem
import pl.selvalor.ks_aow.pojo.ChangelogItemType
import pl.selvalor.ks_aow.pojo.ChangelogItems
import java.io.IOException
import java.io.Reader

/**
 * Reads the changelog text file from the app's assets. One entry a line: "v:<version>" starts a
 * version, "+:<text>" is a change shown to all, "-:<text>" one shown only on an active test
 * device. Blank lines and lines of another form are skipped.
 */
class ChangelogFileParser {

    /**
     * A missing or unreadable file gives no items.
     */
    fun parseChangelogTextFile(fileName: String, activeTestDevice: Boolean): ChangelogItems {
        val assets = AOWApplication.appInstance?.assets ?: return ChangelogItems()
        return try {
            assets.open(fileName).reader(Charsets.UTF_8).use { parseChangelog(it, activeTestDevice) }
        } catch (e: IOException) {
            ChangelogItems()
        }
    }

    internal fun parseChangelog(reader: Reader, activeTestDevice: Boolean): ChangelogItems {
        val changelog = ChangelogItems()
        reader.forEachLine {
            val line = it.trim()
            val type = when {
                line.startsWith("v:") -> ChangelogItemType.VERSION_INFO
                line.startsWith("+:") -> ChangelogItemType.CHANGE_ITEM_PUBLIC
                line.startsWith("-:") && activeTestDevice -> ChangelogItemType.CHANGE_ITEM_PRIVATE
                else -> null
            }
            if (type != null) {
                changelog.items.add(ChangelogItem(changelog.items.size, line.substring(2).trim(), type))
            }
        }
        return changelog
    }
}
