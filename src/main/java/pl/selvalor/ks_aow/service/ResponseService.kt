package pl.selvalor.ks_aow.service

import java.util.Date

/**
 * Outcome of a request to the document server; errorDescription is null on success.
 */
open class ResponseService(val errorDescription: String?) {
    /**
     * When the outcome was known; the telemetry reports measure the time after it.
     */
    val responseDate: Date = Date()
}
