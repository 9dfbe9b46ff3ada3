package pl.selvalor.ks_aow.service

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.AppRun.Companion.SAMPLE_DOCUMENT
import pl.selvalor.ks_aow.model.dao.IndexObjectDao
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import java.io.File

/** The download of a document's matched scans: the index, then each file not stored yet, one by one. */
@RunWith(RobolectricTestRunner::class)
class MatchedScansDownloadTest {
    private val run = AppRun()
    private val dir = File(run.data, "matched/$SAMPLE_DOCUMENT").apply { mkdirs() }

    @After
    fun tearDown() = run.stop()

    @Test
    fun filesThatArriveAreStoredAndOnlyTheOneThatFailedIsFetchedAgain() {
        dir.resolve("index.json").writeText(listOf("a", "b", "c").joinToString(",", "[", "]") { """{"date": "2024-05-12T10:00:00", "fileName": "$it.json"}""" })
        write("a", "m-a", 0)
        write("c", "m-c", 1)
        // b.json is listed but missing: the server fails it.
        val first = download()
        assertFalse(first.errorDescription.isNullOrBlank())
        // An ERROR of a scan this device does not hold is stored but not reported.
        assertNull(first.matchedScanWithErrorGuid)
        assertTrue(stored("m-a") && stored("m-c"))
        assertEquals(listOf(true, false, true), listOf("a", "b", "c").map { IndexObjectDao().isExist("$it.json") })

        write("a", "m-a2", 0)
        write("b", "m-b", 2)
        val second = download()
        assertNull(second.errorDescription)
        assertTrue(stored("m-b") && IndexObjectDao().isExist("b.json"))
        assertFalse(stored("m-a2"))
    }

    private fun write(file: String, guid: String, state: Int) = dir.resolve("$file.json").writeText(
        """[{"correctedMatchedScanGuid": "", "itemsToVerifyGuid": "$SAMPLE_DOCUMENT", "matchedScanGuid": "$guid",
            "scannedItemGuid": "s-$guid", "itemToVerifyGuid": null, "state": $state, "info": "", "quantity": 1.0}]""")

    private fun stored(guid: String) = MatchedScanDao().getByGuid(guid) != null

    /** Runs the download as the main screen does and returns its outcome; the progress has reached 100 by then. */
    private fun download(): ResponseServiceDownload {
        val ownThreads = Thread.getAllStackTraces().keys.count { it.name == "MyOwnThread" }
        val service = MobileApiService()
        var progress = 0
        var response: ResponseServiceDownload? = null
        service.progressDownload.observeForever { progress = it }
        service.responseDownload.observeForever { response = it }
        service.getMatchedScans("${run.base}/api/stocks/documents/$SAMPLE_DOCUMENT", "demo-client", SAMPLE_DOCUMENT)
        run.idleUntil { response != null }
        assertEquals(100, progress)
        // each file's results are mapped on a shared pool, not on a thread of their own that stays
        assertEquals(ownThreads, Thread.getAllStackTraces().keys.count { it.name == "MyOwnThread" })
        return response!!
    }
}
