package pl.selvalor.ks_aow.ui.main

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

    /** The scans of the document that count (a line with nothing missing gets one of quantity 0), as (lot, quantity, sent). */
    private fun scans() = ScannedItemDao().run {
        getAllScannedItems(SAMPLE_DOCUMENT).filter { it.quantity!! > 0f }.map { Triple(it.lotNumber, it.quantity, !it.localUpdate) }.sortedBy { it.first }.also { close() }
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
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { MatchedScanDao().getMatchedScans(SAMPLE_DOCUMENT, "a1000000-0000-4000-8000-000000000002").any { !it.isLocal } }
        assertEquals(listOf(Triple("ABC124", 1f, true)), scans())

        tickParacetamol(true, rowShows = "3")
        assertEquals(listOf(Triple("ABC123", 2f, false), Triple("ABC124", 1f, true)), scans())

        tickParacetamol(false, rowShows = "1 / 3")
        assertEquals(listOf(Triple("ABC124", 1f, true)), scans())
    }
}
