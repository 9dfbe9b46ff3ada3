/*
 * Drives the launcher screen end to end through AppRun against a local server whose answers come
 * from files under run.data. It covers the version reminder, opening a document from its URL,
 * product lookups, the Kowal refusal, synchronisation, closing a document, and the release of
 * observers when the screen is closed. setUp creates a new AppRun for each test and moves the
 * version reminder a day ahead, and tearDown stops the run. Assertions read what the user would
 * see, such as the texts of showing dialogs collected by texts(), the action bar title and the
 * list rows, plus stored rows read back through the DAOs. Because the work is asynchronous, the
 * tests wait with run.idleUntil on an outcome before they assert.
 */
package pl.selvalor.ks_aow.ui.main

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.AppRun.Companion.SAMPLE_DOCUMENT
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.AOWDialog
import pl.selvalor.ks_aow.model.dao.IndexObjectDao
import pl.selvalor.ks_aow.model.dao.ItemDao
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.VersionInfoSettings
import pl.selvalor.ks_aow.ui.details.ItemToVerifyDetailsActivity
import java.io.File
import java.time.LocalDate

/** The document jobs from the launcher (a Zebra device) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DocumentJobsTest {
    /**
     * A new run per test, stopped in tearDown.
     */
    private lateinit var run: AppRun

    @Before
    fun setUp() {
        run = AppRun()
        // The version reminder is due tomorrow, so only the version tests see its dialogs.
        VersionInfoSettings.nextDayToRemindNewerVersionExists = LocalDate.now().plusDays(1)
    }

    @After
    fun tearDown() = run.stop()

    @Test
    fun newerVersionShowsTheReminderAndSetsTheNextOneAWeekAhead() {
        // With no date set, the reminder is not held back on this start.
        VersionInfoSettings.nextDayToRemindNewerVersionExists = null
        run.startZebra()
        // After the reminder appears, the next reminder date must be one week from today.
        run.idleUntil { "Nowa wersja" in dialogTexts() }
        assertEquals(LocalDate.now().plusWeeks(1), VersionInfoSettings.nextDayToRemindNewerVersionExists)
        // The progress dialog of the version check must have been dismissed rather than left open
        // behind the reminder.
        assertFalse(shownDialog("Trwa sprawdzanie wersji aplikacji...").isShowing)
    }

    @Test
    fun sameVersionOrNoAnswerShowsNoReminderAndClosesTheProgress() {
        // The version file holds the same version the settings screen shows for the app, so no
        // newer version is offered.
        File(run.data, "version.txt").writeText("1.145")
        // The second address is a port nothing listens on, so the check gets no answer at all, and
        // both cases must end the same way.
        for (vendorUrl in listOf(run.base, "http://127.0.0.1:1")) {
            // The vendor address is set before each start.
            System.setProperty("aow.vendor.url", vendorUrl)
            VersionInfoSettings.nextDayToRemindNewerVersionExists = null
            run.startZebra()
            // The last matching progress dialog is taken, since the dialog from the first pass is
            // still in the shown list.
            val progress = ShadowDialog.getShownDialogs().last { "Trwa sprawdzanie wersji aplikacji..." in texts(it) }
            run.idleUntil { !progress.isShowing }
            assertFalse("Nowa wersja" in dialogTexts())
            // With no reminder shown, the date stays null.
            assertNull(VersionInfoSettings.nextDayToRemindNewerVersionExists)
        }
    }

    @Test
    fun documentUrlOpensTheDocumentListsItsItemsByEanAndFetchesTheMatchedScans() {
        // An index with one scans file is served for the sample document, so opening it also
        // fetches scans-0001.json.
        File(run.data, "matched/$SAMPLE_DOCUMENT").apply { mkdirs() }.run {
            resolve("index.json").writeText("""[{"date": "2024-05-12T10:00:00", "fileName": "scans-0001.json"}]""")
            resolve("scans-0001.json").writeText("[]")
        }
        val activity = run.startZebra()
        run.scan(activity, run.documentUrl())
        // Done once the index entry is stored and the download progress dialog has closed.
        run.idleUntil { IndexObjectDao().isExist("scans-0001.json") && !shownDialog("Trwa odbieranie danych...").isShowing }

        assertEquals(run.documentUrl(), ItemsToVerifyDao().getByGuid(SAMPLE_DOCUMENT)!!.url)
        assertEquals("Dostawa FV 125/05/2024", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressView).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        // Paracetamol's two lots (2 + 1) make one line.
        assertEquals(3, list.adapter!!.itemCount)
        // 0 / 3 is the combined Paracetamol line: nothing scanned out of three.
        assertTrue(texts(list).containsAll(listOf("Paracetamol 500 mg", "0 / 3", "Ibuprofen 200 mg", "Gaza jałowa 1/2 m2")))

        // A second document URL scanned while one is open must be ignored.
        writeDocument("second")
        run.scan(activity, run.documentUrl("second"))
        // Fixed rounds of idling and sleeping are used, since there is no outcome to wait for when
        // nothing should happen.
        repeat(10) { run.idle(); Thread.sleep(30) }
        // The second document was not stored, and the title still names the first.
        assertNull(ItemsToVerifyDao().getByGuid("second"))
        assertEquals("Dostawa FV 125/05/2024", activity.supportActionBar!!.title)
    }

    @Test
    fun missingOrBrokenDocumentShowsTheDownloadErrorAndAProductCodeAsksForTheDocument() {
        val activity = run.startZebra()
        // A product code before any document gives the prompt to scan the document first.
        run.scan(activity, "5909990000005")
        assertTrue("Zeskanuj najpierw kod dokumentu, aby rozpocząć weryfikację." in dialogTexts())

        // The JSON is cut short, so this download fails while parsing rather than for a missing
        // file.
        File(run.data, "documents/broken.json").writeText("""[{"itemsToVerifyGuid": "broken", "items": [""")
        for (guid in listOf("missing", "broken")) {
            // Counting the shown dialogs before the scan lets the wait end on the new error dialog
            // and not on an earlier one.
            val before = ShadowDialog.getShownDialogs().size
            run.scan(activity, run.documentUrl(guid))
            run.idleUntil { ShadowDialog.getShownDialogs().size > before }
            assertEquals("Błąd pobierania danych", texts(ShadowDialog.getLatestDialog()).first())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressView).visibility)
        }
        // Neither failure stores a document, and the title stays at the scan prompt.
        assertTrue(ItemsToVerifyDao().getAllItemsToVerifies().isEmpty())
        assertEquals("Zeskanuj kod", activity.supportActionBar!!.title)
    }

    @Test
    fun unknownProductIsLookedUpOnTheServerElseTheNotesAreAskedFor() {
        val activity = open()
        // This EAN is not in the document, but the server knows it, so its name fills the details
        // screen and it is stored as an item of the document.
        val details = details(activity, "5909990000036")
        run.idleUntil { details.findViewById<TextView>(R.id.itemNameTextView).text == "Krople do oczu 5 mg/ml" }
        assertEquals("Krople do oczu 5 mg/ml", ItemDao().getByEan("5909990000036", SAMPLE_DOCUMENT)!!.name)
        details.finish()

        // The server does not know this EAN, so the notes dialog is asked for and nothing is
        // stored.
        details(activity, "5909990000050")
        run.idleUntil { "Uwagi do towaru" in dialogTexts() }
        assertNull(ItemDao().getByEan("5909990000050", SAMPLE_DOCUMENT))
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "MyOwnThread" }) // no thread is left per answer
    }

    @Test
    fun refusedPackShowsTheKowalErrorAndItsScanKeepsTheResult() {
        val activity = open()
        // One DataMatrix, (01) GTIN, (17) 270331, (10) ABC124, GS, (21) SN000200, split across two
        // literals only where it is written.
        val details = details(activity, "0105909990000005172703311" + "0ABC124\u001d21SN000200")
        val reason = "Opakowanie wycofane z obrotu (seria ABC124 wstrzymana)."
        run.idleUntil { reason in dialogTexts() }
        // The latest dialog holds only the Kowal title and the refusal reason.
        assertEquals(listOf("Kowal", reason), texts(ShadowDialog.getLatestDialog()))

        // Accepting still stores the scan, keeping the refusal as result false together with its
        // message.
        details.findViewById<View>(R.id.acceptedButton).performClick()
        run.idleUntil { ScannedItemDao().getAllScannedItems(SAMPLE_DOCUMENT).isNotEmpty() }
        val scan = ScannedItemDao().getAllScannedItems(SAMPLE_DOCUMENT).single()
        assertEquals(false, scan.kowalVerificationResult)
        assertEquals(reason, scan.kowalVerificationMessage)
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "MyOwnThread" })
        val list = details.findViewById<RecyclerView>(R.id.sidRecycleView)
        // Rows only exist once laid out, so the wait lays the list out until a row shows its Kowal
        // state icon.
        run.idleUntil { layOut(list).any { it.findViewById<View>(R.id.kowalState)?.visibility == View.VISIBLE } }
        val icon = layOut(list).mapNotNull { it.findViewById<ImageView>(R.id.kowalState) }.first { it.visibility == View.VISIBLE }
        // The visible icon must be the error drawable.
        assertEquals(R.drawable.ic_error, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun synchroniseUploadsTheScansThenDownloadsAndShowsTheServersWarning() {
        val activity = open(runDocument())
        // Two syrup scans against a line that asks for one piece, both queued for upload.
        repeat(2) { run.scan(activity, SYRUP) }
        run.idleUntil { ScannedItemDao().getAllScannedItemsTuUpload(RUN_DOCUMENT).size == 2 }

        // The refresh uploads first and then downloads.
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        val upload = shownDialog("Trwa wysyłka zeskanowanych pozycji...")
        run.idleUntil { "Ostrzeżenie" in dialogTexts() }
        // The server's warning names the excess: 2 scanned against 1 in the document.
        assertTrue("Przekroczona ilość: zeskanowano 2, w dokumencie 1." in dialogTexts())
        assertFalse(upload.isShowing)
        val download = shownDialog("Trwa odbieranie danych...")
        // The download has finished, its dialog is closed and the bar stands at 100.
        assertFalse(download.isShowing)
        assertEquals(100, download.findViewById<ProgressBar>(R.id.progress).progress)
        // Every scan is now marked as uploaded, so none is left to send.
        run.idleUntil { ScannedItemDao().getAllScannedItemsTuUpload(RUN_DOCUMENT).isEmpty() }
        assertTrue(ScannedItemDao().getAllScannedItems(RUN_DOCUMENT).all { it.uploadAt != null })
        // Syrup's line, the last, is scrolled to.
        val list = activity.findViewById<RecyclerView>(R.id.recycleView)
        val layout = list.layoutManager as LinearLayoutManager
        // A first visible position above 0 shows the list has scrolled, and the syrup line, last
        // of 21, must be the last one visible.
        run.idleUntil { layout.findFirstVisibleItemPosition() > 0 }
        assertEquals(list.adapter!!.itemCount - 1, layout.findLastVisibleItemPosition())
    }

    @Test
    fun failedDownloadOrUploadShowsItsError() {
        val activity = open(runDocument())
        // With the document file removed, the refresh download fails.
        File(run.data, "documents/$RUN_DOCUMENT.json").delete()
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { "Błąd pobierania danych" in dialogTexts() }

        // A queued scan then makes the refresh try an upload, which fails, so its progress dialog
        // closes and the scan stays queued.
        run.scan(activity, SYRUP)
        run.idleUntil { ScannedItemDao().getAllScannedItemsTuUpload(RUN_DOCUMENT).size == 1 }
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { "Błąd wysyłki zeskanowanych pozycji" in dialogTexts() }
        assertFalse(shownDialog("Trwa wysyłka zeskanowanych pozycji...").isShowing)
        assertEquals(1, ScannedItemDao().getAllScannedItemsTuUpload(RUN_DOCUMENT).size)
    }

    @Test
    fun closingTheDocumentAsksFirstThenDropsItAndAsksForTheNextOne() {
        val activity = open(runDocument())
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.DELETE_ACTION)
        // With no unsent scans the question is plain, and No keeps the document open.
        assertEquals(listOf("Czy potwierdasz zamknięcie obecnego dokumentu?", "Nie", "Tak"), texts(ShadowDialog.getLatestDialog()))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        run.scan(activity, SYRUP)
        run.idleUntil { ScannedItemDao().getAllScannedItemsTuUpload(RUN_DOCUMENT).size == 1 }
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.DELETE_ACTION)
        // With an unsent scan the dialog warns about it first, and Yes closes the document anyway.
        assertEquals("Obecny dokument zawiera niewysłane pozycje.", texts(ShadowDialog.getLatestDialog()).first())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The document and all its lines are removed, and the screen returns to the scan prompt.
        run.idleUntil { activity.supportActionBar!!.title == "Zeskanuj kod" }
        assertNull(ItemsToVerifyDao().getByGuid(RUN_DOCUMENT))
        assertTrue(ItemToVerifyDao().getAllItemsToVerify(RUN_DOCUMENT).isEmpty())
        run.idleUntil { activity.findViewById<TextView>(R.id.emptyMessage).text == "Zeskanuj kod dokumentu do weryfikacji" }
    }

    @Test
    fun encodedQueryKeepsTheScansAddressAndADownloadWithoutWarningsIsReportedAsSuccess() {
        // A percent-encoded space is put into the document's query.
        val activity = open(runDocument().replace("code=demo", "code=de%20mo"))
        run.scan(activity, SYRUP)
        run.idleUntil { ScannedItemDao().getAllScannedItemsTuUpload(RUN_DOCUMENT).size == 1 }
        shadowOf(activity).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        // Lists the Sukcess property of every telemetry event with the given operation name.
        val success = { operation: String ->
            run.server.telemetryEvents.filter { it["operation"].asString == operation }.map { it.getAsJsonObject("properties")["Sukcess"].asString } }
        // the download on opening the document, then the synchronisation's
        run.idleUntil { success("SendingScans").size == 1 && success("DownloadingScans").size == 2 }
        // Three successes: one upload and two downloads, none of them with a warning.
        assertEquals(listOf("true", "true", "true"), success("SendingScans") + success("DownloadingScans"))
    }

    @Test
    fun closedScreenLeavesNoObserverOnTheValuesThatOutliveIt() {
        val controller = run.launchZebra()
        val viewModel = controller.get().viewModel
        // After destroy, neither the view model's title nor the application-wide observables may
        // keep an observer, or they would still hold the closed screen.
        controller.pause().stop().destroy()
        val shared = AOWApplication.appInstance!!.commonObservables
        assertEquals(listOf(false, false, false),
            listOf(viewModel.activityTitle, shared.itemsResponse, shared.timeOfActivityForDocument).map { it.hasObservers() })
    }

    /** Starts the launcher and opens the document at [url]. */
    private fun open(url: String = run.documentUrl()): ItemsToVerifyActivity {
        val activity = run.startZebra()
        run.scan(activity, url)
        // Opening is done when the title has left the scan prompt and no AOWDialog is still
        // showing, so the test goes on only after the download.
        run.idleUntil { activity.supportActionBar!!.title != "Zeskanuj kod" && ShadowDialog.getShownDialogs().none { it is AOWDialog && it.isShowing } }
        return activity
    }

    /** Scans [code] on the main screen and starts the details screen it asks for. */
    private fun details(activity: Activity, code: String): ItemToVerifyDetailsActivity {
        run.scan(activity, code)
        // Robolectric records the started intent without launching it, so the details screen is
        // built from that intent.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(ItemToVerifyDetailsActivity::class.java, intent).setup().get()
    }

    /** A document made for the run: twenty lines, then syrup (one piece); scans are accepted at once. */
    private fun runDocument(): String {
        // Line EANs run from 5900000000001 to 5900000000020, the number padded to two digits, and
        // the syrup line comes last as the 21st.
        val lines = (1..20).map { line(it.toString(), "Pozycja %02d".format(it), "59000000000%02d".format(it)) } + line("21", "Syrop 100 ml", SYRUP)
        writeDocument(RUN_DOCUMENT, """"singleScanCommit": true, "itemsVisible": true, "items": [${lines.joinToString()}]""")
        return run.documentUrl(RUN_DOCUMENT)
    }

    private fun line(id: String, name: String, ean: String) =
        """{"itemToVerifyGuid": "item-$id", "itemGuid": "goods-$id", "name": "$name", "quantity": 1.0, "ean": "$ean", "codes": []}"""

    /**
     * The fields are inserted after a fixed header, so the caller's text must be valid JSON
     * members, and the default gives an empty item list.
     */
    private fun writeDocument(guid: String, fields: String = """"items": []""") =
        File(run.data, "documents/$guid.json").writeText("""{"itemsToVerifyGuid": "$guid", "description": "Dokument $guid", "docInfo": {"clientId": "run"}, $fields}""")

    /**
     * The latest shown dialog with that text, whether it is still showing or not.
     */
    private fun shownDialog(text: String): Dialog = ShadowDialog.getShownDialogs().last { text in texts(it) }

    /**
     * Texts of the dialogs still showing only.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it) }

    private fun texts(dialog: Dialog) = texts(dialog.window!!.decorView)

    /**
     * Collects the non-blank texts of visible TextViews depth first, skipping hidden views
     * together with their children.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays the list out on a phone-sized area and returns its row views. */
    private fun layOut(list: RecyclerView): List<View> {
        // Without a window the list has no size, so it is measured and laid out at 480 by 800 to
        // create its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private companion object {
        const val RUN_DOCUMENT = "run-document"
        const val SYRUP = "5909990000104"
    }
}
