package pl.selvalor.ks_aow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.symbol.emdk.OemInfoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import pl.selvalor.ks_aow.pojo.ItemsToVerifyGlobalSettings
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.pojo.VersionInfoSettings
import pl.selvalor.ks_aow.ui.details.ItemToVerifyDetailsActivity
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyActivity
import stubserver.StubFtpServer
import stubserver.StubServer
import java.io.File
import java.nio.file.Files

/**
 * What the job tests share: the server stand-in on a copy of its sample data, the launcher started as a Zebra
 * device, laser scans, and waiting for the servers' answers on the main looper.
 */
class AppRun {
    val server = StubServer()
    val data: File = Files.createTempDirectory("aow").toFile().also { File("stubs/server/data").copyRecursively(it) }
    private val port = server.start(0, data)
    val base = "http://127.0.0.1:$port"

    init {
        System.setProperty("aow.vendor.url", base)
        // The Zebra device's OEM info service, which answers its serial.
        Robolectric.setupContentProvider(OemInfoProvider::class.java, "oem_info").serial = SERIAL
    }

    /** The sample document's URL, as its QR code holds it. */
    fun documentUrl(guid: String = SAMPLE_DOCUMENT) = "$base/api/stocks/documents/$guid?code=demo"

    fun startZebra(): ItemsToVerifyActivity {
        ShadowBuild.setManufacturer("Zebra Technologies")
        return Robolectric.buildActivity(ItemsToVerifyActivity::class.java).setup().get()
    }

    /** The launcher started as a Zebra device, with its controller (to pause, stop and resume it). */
    fun launchZebra(): ActivityController<ItemsToVerifyActivity> {
        ShadowBuild.setManufacturer("Zebra Technologies")
        return Robolectric.buildActivity(ItemsToVerifyActivity::class.java).setup()
    }

    /** A laser scan: the scanner delivers the whole code in one key event (CommonActivity). */
    fun scan(activity: Activity, code: String) {
        activity.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), code, 0, 0))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while other threads (network, database) work. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * A fresh start: the server's newest version is the installed 1.145, and the app's static settings, which
     * Robolectric keeps from one test to the next, are as a new process has them.
     */
    fun freshStart() {
        File(data, "version.txt").writeText("1.145")
        VersionInfoSettings.nextDayToRemindNewerVersionExists = null
        ItemsToVerifyGlobalSettings.itemsVisible = true
        NonZebraDeviceSettings.isNonZebra = false
        NonZebraDeviceSettings.isAuthorized = false
        NonZebraDeviceSettings.androidId = ""
    }

    /**
     * The launcher on any other device, behind the device check: the settings are set as a successful answer of
     * the device-authorisation server leaves them (its stand-in refuses every device). It is created as a Zebra
     * device, which adds the list screen at once, as that answer does.
     */
    fun startAuthorisedOtherDevice(): ActivityController<ItemsToVerifyActivity> {
        ShadowBuild.setManufacturer("Zebra Technologies")
        val controller = Robolectric.buildActivity(ItemsToVerifyActivity::class.java).create()
        ShadowBuild.setManufacturer("Samsung")
        NonZebraDeviceSettings.isNonZebra = true
        NonZebraDeviceSettings.androidId = "a1b2c3d4"
        NonZebraDeviceSettings.isAuthorized = true
        return controller.start().resume().visible()
    }

    /** The texts shown in [view]: those of its visible text views, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Lays [list] out on a tall screen and gives the texts of each row; the rows are then its children. */
    fun rows(list: RecyclerView): List<List<String>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Writes a copy of the sample document under [guid] into the server's data, with the given flags
     * (e.g. "singleScanCommit" to true) and text replacements in its JSON; returns [guid].
     */
    fun addDocument(guid: String, vararg flags: Pair<String, Boolean>, replace: Map<String, String> = emptyMap()): String {
        var json = File(data, "documents/$SAMPLE_DOCUMENT.json").readText().replace(SAMPLE_DOCUMENT, guid)
        for ((flag, value) in flags) json = json.replace(Regex("\"$flag\": (true|false)"), "\"$flag\": $value")
        for ((from, to) in replace) json = json.replace(from, to)
        File(data, "documents/$guid.json").writeText(json)
        return guid
    }

    /** Starts the launcher as a Zebra device and opens the document by scanning its URL; returns once its list shows. */
    fun openDocument(guid: String = SAMPLE_DOCUMENT): ItemsToVerifyActivity {
        File(data, "version.txt").writeText("1.145")
        val main = startZebra()
        scan(main, documentUrl(guid))
        idleUntil { main.findViewById<RecyclerView>(R.id.recycleView).childCount > 0 }
        return main
    }

    /** Starts the details screen that [main] asked for last, as Android would. */
    fun startDetails(main: Activity): ItemToVerifyDetailsActivity {
        detailsIntent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(ItemToVerifyDetailsActivity::class.java, detailsIntent).setup().get()
    }
    var detailsIntent: Intent? = null

    /** Hands the result of [details] back to [main], as Android does when the details screen ends. */
    fun returnResult(main: Activity, details: Activity) {
        shadowOf(main).receiveResult(detailsIntent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        idle()
    }

    /**
     * Starts the FTP stand-in (diagnostic upload) on a free port and points aow.ftp.url at it; the caller stops it
     * and clears the property. Uploads land in [ftpUploads].
     */
    fun startFtp() = StubFtpServer().also { System.setProperty("aow.ftp.url", "ftp://127.0.0.1:${it.start(0, data)}") }

    val ftpUploads get() = File(data, StubFtpServer.UPLOAD_FOLDER)

    fun stop() {
        server.stop()
        System.clearProperty("aow.vendor.url")
    }

    companion object {
        const val SAMPLE_DOCUMENT = "3f1c2a9e-7b4d-4e2a-9c1b-5d6e7f8a9b0c"
        const val SERIAL = "20123522504821"
    }
}
