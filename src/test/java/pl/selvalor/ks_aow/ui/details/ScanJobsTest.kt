/*
 * Runs the scanning flows end to end on the main list and the details screen through AppRun,
 * feeding in scanner input and clicking views, then checks both the stored scans and the text on
 * screen. A scan on the main screen is either stored at once, when the document commits single
 * scans, or opens details in edit mode. In edit mode the lot, expiry and quantity can be changed
 * before accept stores them. Shared helpers read scans through a DAO closed after each query,
 * collect the visible dialog texts, and wait for background work with idleUntil or settle.
 */
package pl.selvalor.ks_aow.ui.details

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vicpin.krealmextensions.queryAsFlowable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper
import pl.selvalor.ks_aow.model.ScannedItemRealm
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.pojo.VersionInfoSettings
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRowType
import pl.selvalor.ks_aow.ui.main.viewHolder.ItemViewHolder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Issue 6 jobs 1-4 from the launcher (a Zebra device) on documents opened by scanning their URL: scanning on
 * the main screen, editing and accepting a scan in details, scanning in details, adding a product without a code.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ScanJobsTest {
    /**
     * A fresh harness per test instance; tearDown stops it.
     */
    private val run = AppRun()

    /**
     * These settings live in process-wide objects that outlast a test, so each test starts from
     * the same values.
     */
    @Before
    fun resetProcessState() {
        VersionInfoSettings.nextDayToRemindNewerVersionExists = null
        NonZebraDeviceSettings.isNonZebra = false
    }

    @After
    fun tearDown() = run.stop()

    @Test
    fun singleScanCommitStoresScansAtOnceAndWarnsOfRepeatedSerialsAndCodesWithoutProduct() {
        // The replacement turns the empty EAN in the document data into 96385074, giving that
        // 8-digit code a product to match; that product is the one counted 1 / 5 below.
        val guid = run.addDocument("5c0d0000-0000-4000-8000-000000000001", "singleScanCommit" to true,
            replace = mapOf("\"ean\": \"\"" to "\"ean\": \"96385074\""))
        val main = run.openDocument(guid)

        // Three kinds of code: a DataMatrix, an EAN-8, and a 14-digit code whose leading zero
        // still matches Ibuprofen's EAN 5909990000012.
        run.scan(main, PARACETAMOL_SN123)
        run.scan(main, "96385074")
        run.scan(main, "05909990000012")
        run.idleUntil { listed(main) == mapOf("Paracetamol 500 mg" to "1 / 3", "Gaza jałowa 1/2 m2" to "1 / 5", "Ibuprofen 200 mg" to "1 / 3") }
        // Single-scan commit stores each scan straight away, so no details screen is started.
        assertNull(shadowOf(main).nextStartedActivity)
        val dataMatrixScan = scans(guid).single { it.scannedCode == PARACETAMOL_SN123 }
        // Lot and expiry come from the (10) and (17) parts; 17261231 reads as YYMMDD, so
        // 2026-12-31.
        assertEquals("ABC123", dataMatrixScan.lotNumber)
        assertEquals("2026-12-31T00:00:00", dataMatrixScan.expiryDate)

        run.scan(main, PARACETAMOL_SN123)
        // Repeating the same DataMatrix, serial included, is refused with a warning.
        assertEquals(listOf("Kod został już zeskanowany", "Tego samego kodu nie można zeskanować kilka razy."), latestDialogTexts())
        run.scan(main, "10ABC123${GS}21SN000999")
        // A code with only lot and serial and no (01) part has no product to match, so it is
        // refused.
        assertEquals(listOf("Nieprawidłowy kod DataMatrix", "Kod nie zawiera numeru EAN."), latestDialogTexts())
        assertEquals(3, scans(guid).size)
    }

    @Test
    fun detailsEditsLotExpiryAndQuantityThenAcceptReturnsToTheFlashedGroup() {
        // Without singleScanCommit, a scan on the main screen opens details in edit mode for the
        // new scan.
        val guid = run.addDocument("5c0d0000-0000-4000-8000-000000000002", "correctionEnabled" to false)
        val main = run.openDocument(guid)
        run.scan(main, "5909990000005")
        val details = run.startDetails(main)
        val fragment = details.itemDetailsFragment!!
        assertTrue(run.detailsIntent!!.getBooleanExtra("isEditModeEnable", false))
        assertEquals("Paracetamol 500 mg", text(details, R.id.itemNameTextView))
        assertEquals("tabl. 500 mg 24 szt.", text(details, R.id.itemSubnameTextView))
        assertEquals("1 / 3", text(details, R.id.sumQuantity))
        assertNotNull(details.findViewById<ImageView>(R.id.sidQrCodeIcon).drawable)

        // Cancel drops the scan; "Dodaj" starts a new one.
        click(details, R.id.canceledButton)
        // After cancel, the screen shows the view offering Dodaj instead of the edit fields.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.modifyView).visibility)
        click(details, R.id.addButton)

        // A suggested lot fills its expiry; its LOT row opens with the scan and folds on a tap.
        val lot = details.findViewById<AutoCompleteTextView>(R.id.lotAutoCompleterTextView)
        // The suggestion click goes straight to the listener, with the position of ABC123 in the
        // view model's lot list, as a tap on the dropdown would.
        lot.onItemClickListener.onItemClick(ListView(details).apply { adapter = lot.adapter },
            null, fragment.viewModel.lots.indexOfFirst { it.lot == "ABC123" }, 0)
        assertEquals("2026-12-31", text(details, R.id.expiryDateEditText))
        // Choosing the lot links the scan to it; settle also waits for list loads still running.
        settle { rowTypes(fragment).count { it == ItemDetailsListRowType.SCAN } == 2 }
        val lotRows = details.findViewById<RecyclerView>(R.id.sidRecycleView)
        lotRows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The first tap folds the LOT row, leaving three rows; the second unfolds it again, giving
        // seven.
        settle { rowTypes(fragment).size == 3 }
        lotRows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle { rowTypes(fragment).size == 7 }

        click(details, R.id.incrementButton)
        click(details, R.id.incrementButton)
        click(details, R.id.decrementButton)
        // Starting from 1, two increments and a decrement leave 2.
        assertEquals("2", text(details, R.id.quantityEditText))
        // Typed quantities keep two decimals at most.
        ".555".forEach { details.findViewById<TextView>(R.id.quantityEditText).append(it.toString()) }
        // The input filter rejects the third 5, giving 2.55.
        assertEquals("2.55", text(details, R.id.quantityEditText))
        // Shown as the app formats numbers (a decimal comma in Polish; the formatter keeps the locale it was made in).
        val typed = NumberFormatterHelper.instance.formatFloat(2.55f)
        // typed is 2.55 formatted as the app does, so the check holds whichever decimal separator
        // the formatter uses.
        run.idleUntil { text(details, R.id.sumQuantity) == "$typed / 3" }

        click(details, R.id.expiryDateEditText)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 11 is December: the picker opens on the lot's expiry,
        // 2026-12-31.
        assertEquals(listOf(2026, 11, 31), picker.datePicker.run { listOf(year, month, dayOfMonth) })
        // Month 2 is March, shown as 2027-03-31.
        picker.updateDate(2027, 2, 31)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()
        assertEquals("2027-03-31", text(details, R.id.expiryDateEditText))

        // A lot over 25 characters asks first: nothing is stored until the warning is confirmed.
        lot.setText("A".repeat(26))
        click(details, R.id.acceptedButton)
        assertEquals("Za długa seria", latestDialogTexts().first())
        // Cancelling the warning stores nothing and keeps the screen in edit mode, so a shorter
        // lot can then be accepted.
        ShadowDialog.getLatestDialog().cancel()
        lot.setText("ABC124")
        click(details, R.id.acceptedButton)
        run.idleUntil { details.isFinishing }

        val scan = scans(guid).single()
        // The stored expiry gains a midnight time, and the quantity keeps its two decimals.
        assertEquals(listOf("ABC124", "2027-03-31T00:00:00", 2.55f), listOf(scan.lotNumber, scan.expiryDate, scan.quantity))
        // The result carries the product's guid, and the main list then flashes that product's
        // group.
        assertEquals("a1000000-0000-4000-8000-000000000002", shadowOf(details).resultIntent.getStringExtra("itemToVerifyGuid"))
        run.returnResult(main, details)
        run.idleUntil { listed(main)["Paracetamol 500 mg"] == "$typed / 3" }
        // The group is picked among the visible rows by its EAN grouping key.
        val group = main.findViewById<RecyclerView>(R.id.recycleView).let { list ->
            (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as ItemViewHolder }
        }.single { it.eanRow?.getGroupingKey() == "5909990000005" }
        assertNotNull("the group flashes", group.anim)
        // Opened again from the list, the group shows the stored decimal quantity on its lot.
        group.itemView.performClick()
        val again = run.startDetails(main).itemDetailsFragment!!
        // ABC124 has 1 piece, so its lot row shows the stored quantity against 1.
        run.idleUntil { again.viewModel.getRows().value?.any { it.lot == "ABC124" && it.quantity == "$typed / 1" } == true }
    }

    @Test
    fun scanInDetailsAddsOneAcceptsForANewCodeAndWarnsOfAScannedSerial() {
        val main = run.openDocument()
        run.scan(main, "5909990000005")
        val details = run.startDetails(main)
        // Scanning the same EAN in details adds one to the scan in edit instead of starting
        // another.
        run.scan(details, "5909990000005")
        assertEquals("2", text(details, R.id.quantityEditText))

        run.scan(details, IBUPROFEN_SN1)
        // A different code first stores the Paracetamol scan in edit, with its quantity of 2, then
        // loads Ibuprofen from the DataMatrix.
        run.idleUntil { scans().size == 1 && text(details, R.id.itemNameTextView) == "Ibuprofen 200 mg" }
        assertEquals(2f, scans().single().quantity)
        assertEquals("IB2201", text(details, R.id.lotAutoCompleterTextView))
        assertFalse("a serialised pack has quantity 1", details.findViewById<View>(R.id.incrementButton).isEnabled)
        click(details, R.id.acceptedButton)
        // Accept stores the Ibuprofen scan and hides the edit view, but details stays open for
        // more scans.
        run.idleUntil { scans().size == 2 && details.findViewById<View>(R.id.editView).visibility == View.GONE }
        assertFalse(details.isFinishing)

        run.scan(details, IBUPROFEN_SN1)
        assertEquals("Kod został już zeskanowany", latestDialogTexts().first())
        // After the warning, details closes without storing the repeat.
        run.idleUntil { details.isFinishing }
        assertEquals(2, scans().size)
    }

    @Test
    fun productWithoutCodeIsNamedInTheNotesDialogAndAcceptedInDetails() {
        val main = run.openDocument()
        // The + button takes taps at least 1 s apart (SafeClickListener); the clock starts at 0 here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        click(main, R.id.addScannedItemButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Uwagi do towaru", "Opisz towar, który nie ma kodu."), latestDialogTexts().take(2))
        val field = dialog.findViewById<TextView>(R.id.edit_text)!!
        // The notes field carries only the length filter, capped at CommonConsts.notesMaxLength.
        assertEquals(CommonConsts.notesMaxLength, (field.filters.single() as InputFilter.LengthFilter).max)
        field.text = "P" // not longer than the minimum of 1
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isClickable)
        field.text = "Plaster 5x5"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()

        val details = run.startDetails(main)
        // The codeType extra tells details this is a NOTES scan, and the notes stand in as the
        // product name.
        assertEquals(ScannedCodeType.NOTES.ordinal, run.detailsIntent!!.getIntExtra("codeType", -1))
        assertEquals("Plaster 5x5", text(details, R.id.itemNameTextView))
        // 26 characters is one over the lot limit, so accept warns first.
        details.findViewById<TextView>(R.id.lotAutoCompleterTextView).text = "L".repeat(26)
        click(details, R.id.acceptedButton)
        // Tapping the view that holds the warning's title confirms it, and the scan is then stored
        // with the long lot.
        val warningTitle = ShadowDialog.getLatestDialog().window!!.decorView.viewWithText("Za długa seria")
        (warningTitle.parent as View).performClick()
        run.idleUntil { scans().isNotEmpty() }
        val scan = scans().single()
        // A product without a code stores no scannedCode; its description goes to notes.
        assertEquals(listOf(null, "Plaster 5x5", "L".repeat(26)), listOf(scan.scannedCode, scan.notes, scan.lotNumber))

        details.finish()
        run.returnResult(main, details)
        // With no stock to compare with, the row shows the count alone.
        run.idleUntil { listed(main)["Plaster 5x5"] == "1" }
    }

    @Test
    fun recreatedDetailsTakeScansAndAScanMadeWhileTheLastIsSavedStaysInEdit() {
        val main = run.openDocument()
        run.scan(main, "5909990000005")
        // The details intent that the main screen started is built through a controller, so the
        // screen can be recreated.
        val controller = Robolectric.buildActivity(ItemToVerifyDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        controller.recreate() // as a rotation does
        val details = controller.get()
        // The recreated screen still takes scans, adding them to the one in edit.
        run.scan(details, "5909990000005")
        assertEquals("2", text(details, R.id.quantityEditText))

        // The save's thread is held once it has stored the scan; the next product is scanned meanwhile.
        val stored = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Once the query sees a stored row, it signals stored and then blocks for up to 5 s until
        // release.
        val hold = ScannedItemRealm().queryAsFlowable {}.subscribe { if (it.isNotEmpty()) { stored.countDown(); release.await(5, TimeUnit.SECONDS) } }
        click(details, R.id.acceptedButton)
        assertTrue(stored.await(5, TimeUnit.SECONDS))
        // This scan arrives before the first save has finished.
        run.scan(details, "5909990000012")
        release.countDown()
        settle { scans().size == 1 }
        hold.dispose()
        // The second product stays in edit; it is neither dropped nor stored when the earlier save
        // completes.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.editView).visibility)
        click(details, R.id.acceptedButton)
        // Both codes end up stored in no fixed order, hence the sort.
        run.idleUntil { scans().map { it.scannedCode }.sortedBy { it } == listOf("5909990000005", "5909990000012") }
    }

    @Test
    fun aDataMatrixScanCountsOnItsLotFromTheStart() {
        val main = run.openDocument()
        run.scan(main, PARACETAMOL_SN124)
        val details = run.startDetails(main)
        val fragment = details.itemDetailsFragment!!
        // Counted before the lot field's own update (2 s after typing stops) could link it.
        run.idleUntil { fragment.viewModel.getRows().value != null }
        // The ABC123 DataMatrix scan counts 1 of the lot's 2 as soon as rows exist.
        assertTrue(fragment.viewModel.getRows().value!!.any { it.lot == "ABC123" && it.quantity == "1 / 2" })
    }

    /** Waits until [condition] holds and still holds once the list loads in flight (coroutines) have landed. */
    private fun settle(condition: () -> Boolean) {
        run.idleUntil(condition)
        // The pause lets loads running off the main thread finish, and the second wait catches a
        // load that changed the rows again.
        Thread.sleep(300)
        run.idleUntil(condition)
    }

    private fun scans(guid: String = AppRun.SAMPLE_DOCUMENT) = ScannedItemDao().run { getAllScannedItems(guid).also { close() } }

    private fun rowTypes(fragment: ItemDetailsFragment) = fragment.viewModel.getRows().value!!.map { it.rowType }

    /** The groups on the main list: name to "scanned / stock". */
    private fun listed(main: Activity): Map<String, String> = main.findViewById<RecyclerView>(R.id.recycleView).run {
        (0 until childCount).associate { getChildAt(it).run { text(this, R.id.itemName) to text(this, R.id.itemQuantity) } }
    }

    /**
     * Texts are collected depth-first from the latest dialog's window, which puts the title before
     * the message.
     */
    private fun latestDialogTexts() = mutableListOf<String>().also { texts(ShadowDialog.getLatestDialog().window!!.decorView, it) }

    private fun texts(view: View, into: MutableList<String>) {
        // Hidden and blank TextViews are skipped, so only what the user sees is collected.
        if (view is TextView && view.text.isNotBlank() && view.visibility == View.VISIBLE) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
    }

    /**
     * single() fails the test unless exactly one view in the tree matches the text.
     */
    private fun View.viewWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling after the click lets the work it posts to the main looper run before the next
        // check.
        run.idle()
    }

    companion object {
        /**
         * The ASCII group separator, which ends the variable-length lot (10) before the serial
         * (21).
         */
        const val GS = "\u001D"
        /** GS1 element strings as a scanner delivers them: (01) (17) (10) GS (21). */
        const val PARACETAMOL_SN123 = "0105909990000005" + "17261231" + "10ABC123" + GS + "21SN000123"
        /**
         * Same product, expiry and lot as SN123; only the serial differs.
         */
        const val PARACETAMOL_SN124 = "0105909990000005" + "17261231" + "10ABC123" + GS + "21SN000124"
        /**
         * Ibuprofen: (01) 05909990000012, expiry 2026-06-30, lot IB2201, serial IBS0001.
         */
        const val IBUPROFEN_SN1 = "0105909990000012" + "17260630" + "10IB2201" + GS + "21IBS0001"
    }
}
