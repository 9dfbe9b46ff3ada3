/*
 * Exercises the settings screen opened from the launcher's menu: its rows and the camera switch,
 * the changelog screen, and the diagnostic upload of the Realm database over FTP. Each test starts
 * from run.freshStart, and tearDown stops the run and clears the FTP address property that one
 * test sets. Rows are found by their visible text through texts(), which trims the changelog title
 * so that the row matches on its first words. tapRow only finds rows that have been laid out,
 * which is why the class asks for a tall screen.
 */
package pl.selvalor.ks_aow.ui.settings

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.PreferencesHelper
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyFragment
import pl.selvalor.ks_aow.ui.settings.adapter.SettingsListAdapter
import java.io.File

/** Settings (J15), the changelog (J16) and the diagnostic upload (J17), from the launcher's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // room for every settings row
class SettingsTest {
    private val run = AppRun()

    @Before
    fun setUp() {
        run.freshStart()
    }

    @After
    fun tearDown() {
        run.stop()
        // Cleared so a later test uses the default FTP address again.
        System.clearProperty("aow.ftp.url")
    }

    /** The screen's texts, with the changelog row's title cut after its first words. */
    private fun texts(view: View) = run.texts(view).map { if (it.startsWith(CHANGELOG_ROW)) CHANGELOG_ROW else it }

    /**
     * The menu starts SettingsActivity by intent, so the screen is built from that intent, and the
     * wait ends once the list has rows.
     */
    private fun openSettings(main: Activity): SettingsActivity {
        shadowOf(main).clickMenuItem(ItemsToVerifyFragment.SETTINGS_ACTION)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        run.idleUntil { settings.findViewById<RecyclerView>(R.id.recycleView).childCount > 0 }
        return settings
    }

    /**
     * Clicks the first laid-out row whose texts contain the title.
     */
    private fun tapRow(settings: Activity, title: String) {
        val list = settings.findViewById<RecyclerView>(R.id.recycleView)
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }.performClick()
    }

    private fun cameraButton(main: Activity) = main.findViewById<View>(R.id.useCameraButton).visibility

    @Test
    fun otherDeviceSeesItsConfigurationAndTheCameraSwitchShowsTheCameraButton() {
        val launcher = run.launchZebra()
        val main = launcher.get()
        // Behind the device check: an authorised device other than Zebra.
        NonZebraDeviceSettings.isNonZebra = true
        NonZebraDeviceSettings.isAuthorized = true
        NonZebraDeviceSettings.androidId = "a1b2c3d4"
        // Paused as if covered by another screen, so the resume below is where the camera button
        // must reappear.
        launcher.pause()
        val settings = openSettings(main)

        assertEquals("Ustawienia", settings.supportActionBar!!.title)
        assertEquals(listOf("Informacje", "Wersja aplikacji", "1.145", CHANGELOG_ROW, "Konfiguracja",
            "Android ID", "a1b2c3d4", "Skanowanie za pomocą aparatu", "Serwis", "Wyślij dane diagnostyczne"),
            texts(settings.findViewById(R.id.recycleView)))
        assertEquals(View.GONE, cameraButton(main))
        tapRow(settings, "Skanowanie za pomocą aparatu")
        val preferences = PreferencesHelper(settings)
        // The tap turns camera scanning on and marks it as the user's own choice.
        assertTrue(preferences.isCameraScanningEnabled() && preferences.isCameraScanningEnabledWasEditing())

        settings.finish()
        launcher.resume()
        assertEquals(View.VISIBLE, cameraButton(main))
    }

    @Test
    fun valueRowBoundToTheHolderOfTheChangelogRowOpensNothing() {
        val settings = openSettings(run.startZebra())
        val list = settings.findViewById<RecyclerView>(R.id.recycleView)
        val adapter = list.adapter as SettingsListAdapter
        // as the list reuses a holder when it scrolls or reloads
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(1))
        // The changelog row is bound first and the version row after it, so a click action left
        // over from the earlier binding would show here.
        adapter.bindViewHolder(holder, 2)
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf("Wersja aplikacji", "1.145"), texts(holder.itemView))
        holder.itemView.performClick()
        // Nothing started, so the version row has no click action.
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun laserScanTurnsCameraScanningOffUnlessTheUserSetIt() {
        val main = run.startZebra()
        val preferences = PreferencesHelper(main)
        // A laser scan turns camera scanning off when the user has not set it.
        preferences.setCameraScanningEnabled(true)
        run.scan(main, "5909990000005")
        assertFalse(preferences.isCameraScanningEnabled())

        preferences.setCameraScanningEnabled(true)
        // Once marked as the user's choice, camera scanning stays on after a laser scan.
        preferences.setCameraScanningEnabledWasEditing(true)
        run.scan(main, "5909990000005")
        assertTrue(preferences.isCameraScanningEnabled())
    }

    @Test
    fun changelogRowOpensTheChangelogByItsActionPrivateEntriesOnlyOnATestDevice() {
        val settings = openSettings(run.startZebra())
        tapRow(settings, CHANGELOG_ROW)
        val intent = shadowOf(settings).nextStartedActivity
        // The changelog is reached through an action, which the package manager must resolve to
        // ChangelogActivity.
        assertEquals("pl.selvalor.ks_aow.CHANGELOG", intent.action)
        assertEquals(ChangelogActivity::class.java.name, settings.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        // Builds the changelog screen anew on each call, so it reads the device flags as they
        // stand then, and returns the HTML loaded into its WebView.
        fun shown() = Robolectric.buildActivity(ChangelogActivity::class.java, intent).setup().get()
            .let { shadowOf(it.findViewById<WebView>(R.id.changelogWebView)).lastLoadDataWithBaseURL.data }
        val html = shown()
        assertTrue(html, html.startsWith("<h2>1.145</h2><ul><li>Pobieranie zweryfikowanych skanów z paskiem postępu.</li>"))
        assertTrue(html, "<hr><h2>1.144</h2>" in html)
        // On a Zebra device this entry is left out.
        assertFalse(html, "Dane diagnostyczne wysyłane z ustawień." in html)

        NonZebraDeviceSettings.isNonZebra = true
        NonZebraDeviceSettings.isAuthorized = true
        // As an authorised device other than Zebra, the same entry is shown.
        assertTrue("<li>Dane diagnostyczne wysyłane z ustawień.</li>" in shown())
    }

    @Test
    fun diagnosticDataUploadsTheDatabaseByFtpAndTheDialogCloses() {
        val ftp = run.startFtp()
        try {
            val main = run.startZebra()
            run.scan(main, run.documentUrl())
            run.idleUntil { run.server.telemetryEvents.isNotEmpty() } // the document is stored
            val settings = openSettings(main)
            tapRow(settings, "Wyślij dane diagnostyczne")
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(listOf("Wysyłka danych diagnostrycznych"), texts(dialog.window!!.decorView))

            run.idleUntil { !dialog.isShowing }
            val database = File(settings.filesDir, AOWApplication.REALM_FILE_NAME)
            // Exactly one file arrives, named with the device serial, an 8-digit date and a
            // 6-digit time.
            val uploaded = run.ftpUploads.listFiles()!!.single()
            assertTrue(uploaded.name, Regex("${AppRun.SERIAL}_\\d{8}_\\d{6}\\.realm").matches(uploaded.name))
            // The uploaded file must hold the same bytes as the app's Realm file.
            assertArrayEquals(database.readBytes(), uploaded.readBytes())
        } finally {
            ftp.stop()
        }
    }

    @Test
    fun failedUploadClosesTheDialogToo() {
        System.setProperty("aow.ftp.url", "ftp://127.0.0.1:1") // nothing listens there
        val settings = openSettings(run.startZebra())
        tapRow(settings, "Wyślij dane diagnostyczne")
        val dialog = ShadowDialog.getLatestDialog()
        // Checked before the wait, so the dialog is known to have opened before it closes.
        assertTrue(dialog.isShowing)
        run.idleUntil { !dialog.isShowing }
    }

    private companion object {
        const val CHANGELOG_ROW = "Sprawdź, co nowego"
    }
}
