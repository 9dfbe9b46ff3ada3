/*
 * Drives the details screen of one product through AppRun to remove or correct its scans, then
 * checks the stored scans, the server's stored answers and the totals shown. Each test opens the
 * sample document with single-scan commit and corrections on or off. It scans the product's EAN on
 * the main screen, opens its details from the list, and taps a lot's trash or the delete menu. An
 * unsent scan is simply removed. A sent one is replaced by a zero-quantity correction, and the
 * next refresh decides what happens to it. The helpers read the database through DAOs that they
 * close after each query.
 */
package pl.selvalor.ks_aow.ui.details

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.AppRun.Companion.SAMPLE_DOCUMENT
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyActivity
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyFragment

/**
 * J11: removing or correcting the scans of a product in its details. The document commits each scan at once, so
 * the scans are made on the main screen; Paracetamol (EAN 5909990000005) has lots ABC123 (2 pcs) and ABC124 (1 pc).
 */
@RunWith(RobolectricTestRunner::class)
class RemoveScansTest {
    /**
     * One harness per test instance: setUp starts it fresh and tearDown stops it.
     */
    private val run = AppRun()
    private lateinit var main: ItemsToVerifyActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() = run.freshStart()

    @After
    fun tearDown() = run.stop()

    /**
     * Re-adding the document with other settings is how the refusal test turns corrections off
     * before its refresh.
     */
    private fun document(correctionEnabled: Boolean) =
        run.addDocument(SAMPLE_DOCUMENT, "singleScanCommit" to true, "correctionEnabled" to correctionEnabled)

    private fun openDocument(correctionEnabled: Boolean) {
        main = run.openDocument(document(correctionEnabled))
        list = main.findViewById(R.id.recycleView)
        // The document lists three products, so waiting for three rows makes sure the list has
        // loaded before a row is clicked by its position.
        run.idleUntil { run.rows(list).size == 3 }
    }

    private fun scanAndSync() {
        run.scan(main, "5909990000005")
        // The scan must be stored before the refresh, or there is nothing to send.
        run.idleUntil { scans().size == 1 }
        // The refresh sends the unsent scan and downloads the matched scans; after it, the scan no
        // longer has localUpdate set.
        shadowOf(main).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { scans().single().third && serverScans() == listOf(1f) } // sent, and the server's answer stored
    }

    private fun openParacetamol(): ItemToVerifyDetailsActivity {
        run.rows(list)
        // The third row is taken to be Paracetamol's, so this depends on the order of the list.
        list.getChildAt(2).performClick()
        return run.startDetails(main)
    }

    /** Opens the lot's row and taps the trash of its first scan. */
    private fun trash(details: Activity, lot: String) {
        val rows = details.findViewById<RecyclerView>(R.id.sidRecycleView)
        run.idleUntil { run.rows(rows).any { lot in it } }
        // Child indexes match row positions only while every row is on screen; tapping the lot row
        // unfolds its scans, each with a trash view.
        rows.getChildAt(run.rows(rows).indexOfFirst { lot in it }).performClick()
        // The trash view exists only once the unfolded rows are bound, hence the second wait.
        run.idleUntil { run.rows(rows).indices.any { rows.getChildAt(it).findViewById<View>(R.id.rightView) != null } }
        (0 until rows.childCount).firstNotNullOf { rows.getChildAt(it).findViewById<View>(R.id.rightView) }.performClick()
    }

    /** The active scans of the document as (lot, quantity, sent). */
    private fun scans() = ScannedItemDao().run {
        // localUpdate marks a scan not yet sent, so the third value turns true once the server has
        // it.
        getAllScannedItems(SAMPLE_DOCUMENT).map { Triple(it.lotNumber, it.quantity, !it.localUpdate) }.also { close() }
    }

    private fun sum(details: Activity) = details.findViewById<TextView>(R.id.sumQuantity).text.toString()

    @Test
    fun trashRemovesAnUnsentScanAndDeleteAsksThenRemovesEveryScanOfTheEan() {
        openDocument(correctionEnabled = true)
        run.scan(main, "5909990000005")
        run.idleUntil { scans().size == 1 } // stored, so the next scan goes to the lot still short
        run.scan(main, "5909990000005")
        run.idleUntil { scans().size == 2 }
        val details = openParacetamol()

        trash(details, "ABC123")
        // The unsent ABC123 scan disappears outright rather than being corrected, and the details
        // screen sets RESULT_OK for the main screen.
        run.idleUntil { scans() == listOf(Triple("ABC124", 1f, false)) && shadowOf(details).resultCode == Activity.RESULT_OK }

        shadowOf(details).clickMenuItem(ItemDetailsFragment.DELETE_ACTION)
        // Delete asks first, and the message names the EAN whose scans will all go.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Czy potwierdzasz usunięcie wszystkich zeskanowanych pozycji dla numeru EAN: 5909990000005?",
            ask.findViewById<TextView>(android.R.id.message)!!.text)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming removes every scan of the EAN, here the remaining ABC124 one, so the sum
        // drops to 0 of the 3 needed.
        run.idleUntil { scans().isEmpty() && sum(details) == "0 / 3" }

        details.finish()
        // Handing the result back makes the main list's Paracetamol row show the new total.
        run.returnResult(main, details)
        run.idleUntil { run.rows(list)[2].last() == "0 / 3" }
    }

    /** A sent scan is not deleted but corrected to 0; the server then accepts the correction, or refuses it. */
    private fun correctSentScan() {
        openDocument(correctionEnabled = true)
        scanAndSync()
        // After syncing, the one active scan is the sent original that the correction will point
        // to.
        val sent = ScannedItemDao().run { getAllScannedItems(SAMPLE_DOCUMENT).single().also { close() } }
        val details = openParacetamol()

        trash(details, "ABC124")
        run.idleUntil { sum(details) == "0 / 3" }
        // The original is no longer active, so the single active scan is now the correction.
        val correction = ScannedItemDao().run { getAllScannedItems(SAMPLE_DOCUMENT).single().also { close() } }
        // The correction holds 0, keeps the corrected 1 and the original's guid, and waits to be
        // sent.
        assertEquals(listOf(0f, 1f, sent.scannedItemGuid, true), correction.run { listOf(quantity, quantityBeforeCorrected, correctedScannedItemGuid, localUpdate) })
        // getByGuid still finds the original, only inactive, which is what lets a refused
        // correction bring it back.
        assertEquals(false, ScannedItemDao().run { getByGuid(sent.scannedItemGuid!!)!!.isActive.also { close() } })
    }

    /** The quantities of the server's answers that count for lot ABC124. */
    private fun serverScans() = MatchedScanDao().run {
        // Local answers are left out, so only what the server sent back is compared.
        getMatchedScans(SAMPLE_DOCUMENT, "a1000000-0000-4000-8000-000000000002").filter { !it.isLocal }.map { it.quantity }.also { close() }
    }

    @Test
    fun aCorrectionTheServerAcceptsRemovesTheSentScan() {
        correctSentScan()
        shadowOf(main).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        // Accepted: the server's answer for the lot becomes 0, and the main list shows 0 of 3.
        run.idleUntil { serverScans() == listOf(0f) && run.rows(list)[2].last() == "0 / 3" }
    }

    @Test
    fun aCorrectionTheServerRefusesRestoresTheSentScan() {
        correctSentScan()
        // With the document re-added with corrections off, the server refuses the correction that
        // the next refresh sends.
        document(correctionEnabled = false)
        shadowOf(main).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { serverScans() == listOf(1f) && run.rows(list)[2].last() == "1 / 3" }
        // The refused correction is gone, and the original sent scan of 1 is active again.
        assertEquals(listOf(Triple("ABC124", 1f, true)), scans())
    }

    @Test
    fun withCorrectionsOffRemovalIsRefusedAndTheWarningSaysWhy() {
        openDocument(correctionEnabled = false)
        scanAndSync()
        val details = openParacetamol()
        // With corrections off, the delete-all menu item is not offered at all.
        assertNull(shadowOf(details).optionsMenu.findItem(ItemDetailsFragment.DELETE_ACTION))

        trash(details, "ABC124")
        run.idle()
        assertEquals(listOf("Usuwanie pozycji", "Możliwość usuwania pozycji została wyłączona."),
            run.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        // After the warning the sent scan is still there, unchanged.
        assertEquals(listOf(Triple("ABC124", 1f, true)), scans())
    }
}
