package pl.selvalor.ks_aow.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.igenius.customcheckbox.CustomCheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.AppRun.Companion.SAMPLE_DOCUMENT
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao

/** J10: a single-scan-commit document's line is confirmed (or not) with the row's tick. */
@RunWith(RobolectricTestRunner::class)
class TickLineTest {
    private val run = AppRun()
    private lateinit var activity: ItemsToVerifyActivity
    private lateinit var list: RecyclerView

    @Before
    fun openSingleScanCommitDocument() {
        run.freshStart()
        activity = run.openDocument(run.addDocument(SAMPLE_DOCUMENT, "singleScanCommit" to true))
        list = activity.findViewById(R.id.recycleView)
        run.idleUntil { run.rows(list).size == 3 }
    }

    @After
    fun tearDown() = run.stop()

    /** Paracetamol is the third row: lot ABC123 (2 pcs) and lot ABC124 (1 pc), EAN 5909990000005. */
    private fun tickParacetamol(checked: Boolean, rowShows: String) {
        list.getChildAt(2).findViewById<CustomCheckBox>(R.id.checkbox).isChecked = checked
        run.idleUntil { run.rows(list)[2].last() == rowShows }
    }

    /**
     * The scans of the document that count (a line with nothing missing gets one of quantity 0), as (lot, quantity, sent);
     * the gauze line's aside.
     */
    private fun scans() = ScannedItemDao().run {
        getAllScannedItems(SAMPLE_DOCUMENT).filter { it.quantity!! > 0f && it.itemGuid != GAUZE_LINE }.map { Triple(it.lotNumber, it.quantity, !it.localUpdate) }.sortedBy { it.first }.also { close() }
    }

    @Test
    fun tickStoresTheMissingQuantityAndUntickRemovesTheLinesScans() {
        tickParacetamol(true, rowShows = "3")
        assertEquals(listOf(Triple("ABC123", 2f, false), Triple("ABC124", 1f, false)), scans())

        tickParacetamol(false, rowShows = "0 / 3")
        assertEquals(listOf<Any>(), scans())
    }

    @Test
    fun tickCountsTheScansTheServerAcceptedAndUntickKeepsThem() {
        run.scan(activity, "5909990000005")
        run.idleUntil { scans().size == 1 }
        // The gauze line has no EAN: opened from the list, "Dodaj" and accept send the line's guid as the item guid.
        list.getChildAt(0).performClick()
        val details = run.startDetails(activity)
        details.findViewById<View>(R.id.addButton).performClick()
        details.findViewById<View>(R.id.acceptedButton).performClick()
        run.idleUntil { ScannedItemDao().getAllScannedItems(SAMPLE_DOCUMENT).any { it.itemGuid == GAUZE_LINE } }
        details.finish()
        run.returnResult(activity, details)
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { MatchedScanDao().getMatchedScans(SAMPLE_DOCUMENT, "a1000000-0000-4000-8000-000000000002").any { !it.isLocal } }
        assertEquals(listOf(Triple("ABC124", 1f, true)), scans())
        run.idleUntil { run.rows(list)[0].last() == "1 / 5" }
        assertEquals(listOf(MatchedScanState.OK.ordinal), MatchedScanDao().getMatchedScans(SAMPLE_DOCUMENT, GAUZE_LINE).filter { !it.isLocal }.map { it.state })

        tickParacetamol(true, rowShows = "3")
        assertEquals(listOf(Triple("ABC123", 2f, false), Triple("ABC124", 1f, true)), scans())

        tickParacetamol(false, rowShows = "1 / 3")
        assertEquals(listOf(Triple("ABC124", 1f, true)), scans())
    }

    companion object {
        const val GAUZE_LINE = "a1000000-0000-4000-8000-000000000004"
    }
}
