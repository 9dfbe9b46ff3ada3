/*
 * Drives the launcher through a whole document and checks the telemetry events that the HTTP
 * server records, the work time stored with the document, and ActivityTracker's idle-gap rule.
 * Events are looked up by operation name, and durations are read from the document's row in the
 * database. Time is advanced on the main looper's clock, which the time tracking reads. Each test
 * gets its own AppRun, reset by freshStart and stopped afterwards.
 */
package pl.selvalor.ks_aow.common.tracker

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.AppRun.Companion.SAMPLE_DOCUMENT
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.pojo.DocInfo
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.ui.details.ItemToVerifyDetailsActivity
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyFragment
import java.io.File
import java.time.Duration
import java.util.Date

/** Telemetry (J18) and the work time in a document, from the launcher; ActivityTracker's rules. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server on a fresh copy
     * of the data.
     */
    private val run = AppRun()

    @Before
    fun setUp() {
        // Robolectric keeps the static settings from one test to the next, so they are reset here
        // along with the server's newest version.
        run.freshStart()
    }

    @After
    fun tearDown() = run.stop()

    private fun events(operation: String) = run.server.telemetryEvents.filter { it["operation"].asString == operation }

    private fun JsonObject.property(name: String) = getAsJsonObject("properties")[name]?.asString

    /**
     * Null until the document has been stored.
     */
    private fun storedDuration() = ItemsToVerifyDao().getByGuid(SAMPLE_DOCUMENT)?.duration

    /** The main looper's clock (SystemClock), which the view models' time tracking reads. */
    private fun spend(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun eachStepOfADocumentSendsItsEventWithTheCodesProperties() {
        val launcher = run.launchZebra()
        val main = launcher.get()
        run.scan(main, run.documentUrl())
        run.idleUntil { events("OpeningDocument").isNotEmpty() }
        // This scan makes the launcher start the details screen, whose intent is taken next.
        run.scan(main, "5909990000005")
        val detailsIntent = shadowOf(main).nextStartedActivity
        // The launcher is paused before the details start, as Android does when one screen covers
        // another.
        launcher.pause()
        val details = Robolectric.buildActivity(ItemToVerifyDetailsActivity::class.java, detailsIntent).setup()
        run.idle()
        // Typing 5 after a single scan is a manual correction, so ScanPosition reports 5.0 final,
        // 1.0 scanned and correction true.
        details.get().findViewById<EditText>(R.id.quantityEditText).setText("5")
        details.get().findViewById<View>(R.id.acceptedButton).performClick()
        run.idleUntil { events("ScanPosition").isNotEmpty() }
        details.pause().stop().destroy()
        launcher.resume()
        // Upload, then download: 5 packs where the document has 3 gives a warning. Opening the document downloaded once.
        shadowOf(main).clickMenuItem(ItemsToVerifyFragment.REFRESH_ACTION)
        run.idleUntil { events("DownloadingScans").size == 2 }
        // Fifty seconds pass on the main screen, then stopping the launcher sends
        // WorkInApplication and stores a duration of at least 50.
        spend(50)
        launcher.pause().stop()
        run.idleUntil { events("WorkInApplication").isNotEmpty() && storedDuration()!! >= 50 }
        launcher.start().resume()
        // Read now for the per-piece check: the duration divided by the 5 pieces and truncated, so
        // 57 s gives 11.
        val duration = storedDuration()!!
        shadowOf(main).clickMenuItem(ItemsToVerifyFragment.DELETE_ACTION)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once the deletion is confirmed, the wait lasts until ClosingDocument and a second
        // WorkInApplication have both arrived.
        run.idleUntil { events("ClosingDocument").isNotEmpty() && events("WorkInApplication").size == 2 }

        val all = run.server.telemetryEvents
        // Sorting means only the set of eight events counts, not the order in which they were
        // sent.
        assertEquals(listOf("ClosingDocument", "DownloadingScans", "DownloadingScans", "OpeningDocument", "ScanPosition", "SendingScans", "WorkInApplication", "WorkInApplication"),
            all.map { it["operation"].asString }.sorted())
        for (event in all) {
            // Every event carries the same identity: functionality, document guid, client id,
            // document type, the installed version and the serial from AppRun.
            assertEquals(listOf("Scaner", SAMPLE_DOCUMENT, "demo-client", SAMPLE_DOCUMENT, "Dostawa FV 125/05/2024", "1.145", AppRun.SERIAL),
                listOf(event["functionality"].asString, event["documentGuid"].asString, event["clientId"].asString,
                    event.property("IdentyfikatorDokumentu"), event.property("RodzajDokumentu"), event.property("WersjaAplikacji"),
                    event.property("NumerSeryjny")))
        }
        assertEquals("Skaner", events("OpeningDocument")[0].property("SposobSkanowania"))
        assertEquals(listOf("Skaner", "5.0", "1.0", "true"), events("ScanPosition")[0].let { e ->
            listOf("SposobSkanowania", "KoncowaIlosc", "IloscZeskanowana", "KorektaReczna").map { e.property(it) } })
        assertEquals("true", events("SendingScans")[0].property("Sukcess"))
        assertEquals(listOf("true", "true"), events("DownloadingScans").map { it.property("Sukcess") })
        assertEquals((duration / 5f).toInt().toString(), events("ClosingDocument")[0].property("CzasObslugiPojedynczejSztuki"))
        // Active time may never exceed the total time reported in the same event.
        events("WorkInApplication").forEach { assertTrue(it.property("CzasAktywnosci")!!.toLong() <= it.property("Czas")!!.toLong()) }
    }

    @Test
    fun timeOnTheMainScreenWithADocumentOpenIsAddedToItsStoredDuration() {
        val launcher = run.launchZebra()
        run.scan(launcher.get(), run.documentUrl())
        run.idleUntil { events("OpeningDocument").isNotEmpty() }
        spend(42)
        launcher.pause()
        // Each pause adds the time since the last resume to the stored duration, so 42 s and then
        // 18 s more give 60.
        run.idleUntil { storedDuration() == 42L }
        launcher.resume()
        spend(18)
        launcher.pause()
        run.idleUntil { storedDuration() == 60L }
    }

    /**
     * Uses reflection to set a private Date field of the tracker to now minus the given number of
     * seconds.
     */
    private fun ActivityTracker.lastSet(field: String, secondsAgo: Long) = ActivityTracker::class.java.getDeclaredField(field)
        .apply { isAccessible = true }.set(this, Date(System.currentTimeMillis() - secondsAgo * 1000))

    @Test
    fun gapsOfFifteenSecondsOrMoreAreIdleAndOnlyAnOpenDocumentIsReported() {
        val tracker = ActivityTracker()
        // Called before any document is open, yet only one event arrives, and it carries doc-1.
        tracker.notifyChangeApplicationStateInBackground()
        tracker.notifyOpenDocument(ItemsToVerify().apply { guid = "doc-1"; docInfo = DocInfo().apply { clientId = "c1" } })
        // Gaps of 15 s or more count as idle. The total is 300 s, and taking away the 20 s and 15
        // s gaps leaves 265 active. The 14 s gap counts as active.
        tracker.lastSet("startApplicationDate", 300)
        tracker.lastSet("lastUserActivityDate", 20)
        tracker.notifyUserActivity()
        tracker.lastSet("lastUserActivityDate", 14)
        tracker.notifyUserActivity()
        tracker.lastSet("lastUserActivityDate", 15)
        tracker.notifyCloseDocument()
        tracker.notifyChangeApplicationStateInBackground()
        run.idleUntil { run.server.telemetryEvents.isNotEmpty() }
        // Gives any further event time to arrive, so single() also proves that none follows.
        Thread.sleep(300)

        val event = run.server.telemetryEvents.single()
        assertEquals(listOf("WorkInApplication", "doc-1", "c1", "300", "265"),
            listOf(event["operation"].asString, event["documentGuid"].asString, event["clientId"].asString, event.property("Czas"), event.property("CzasAktywnosci")))
    }
}
