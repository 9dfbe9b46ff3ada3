/*
 * Measures how long a document stays open and how much of that time the user was active, then
 * reports both as a statistic. Lifecycle callbacks reset the clock on foreground and report on
 * background. notifyOpenDocument must come first, because reporting does nothing while no document
 * is set. Each user action goes through refreshIdleTime, which adds long pauses to idleTime.
 */
package pl.selvalor.ks_aow.common.tracker

import java.util.Date

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.service.ApplicationFunctionality
import pl.selvalor.ks_aow.service.ApplicationOperation
import pl.selvalor.ks_aow.service.helper.ApplicationInsightCustomValueHelper

class ActivityTracker {
    private val minimumIdleTime = 15
    private var lastUserActivityDate: Date = Date()
    private var startApplicationDate: Date = Date()
    private var document: ItemsToVerify? = null
    private var idleTime: Long = 0

    fun notifyUserActivity() {
        refreshIdleTime()
    }

    fun notifyChangeApplicationStateInForeground() {
        startApplicationDate = Date()
        lastUserActivityDate = startApplicationDate
        idleTime = 0
    }

    fun notifyChangeApplicationStateInBackground() {
        reportApplicationActivity()
    }

    fun notifyOpenDocument(document: ItemsToVerify)  {
        this.document = document
    }

    fun notifyCloseDocument() {
        reportApplicationActivity()
        this.document = null
        // Restart the timers so the next document is measured from zero.
        notifyChangeApplicationStateInForeground()
    }

    private fun refreshIdleTime() {
        // Whole seconds since the last action. A gap of 15 s or more counts fully as idle: 20 s
        // adds 20, while 10 s adds nothing, though both reset the last-activity time.
        val differenceTimeIntervalSinceNow = (Date().time - lastUserActivityDate.time) / 1000L
        if (differenceTimeIntervalSinceNow >= minimumIdleTime) {
            idleTime += differenceTimeIntervalSinceNow
        }
        lastUserActivityDate = Date()
    }

    fun reportApplicationActivity() {
        refreshIdleTime()
        val document = document ?: return
        var differenceTimeIntervalSinceNow = (Date().time - startApplicationDate.time) / 1000L
        var activeTime = 0L
        if (differenceTimeIntervalSinceNow < 0L) {
            differenceTimeIntervalSinceNow = 0L
        }
        // For 300 s since start with 40 s idle, this gives 260 active. The clamps stop a changed
        // clock or excess idle time from sending negative values.
        activeTime = differenceTimeIntervalSinceNow - idleTime
        if (activeTime < 0L) {
            activeTime = 0L
        }
        val applicationInsightApi = AOWApplication.appInstance?.applicationInsightApi

        val properties: MutableMap<String, String> = ApplicationInsightCustomValueHelper().commonValues(document)
        properties["Czas"] = differenceTimeIntervalSinceNow.toString()
        properties["CzasAktywnosci"] = activeTime.toString()
        applicationInsightApi?.sendStatisticDiagnostic(
                ApplicationFunctionality.Scaner,
                ApplicationOperation.WorkInApplication,
                document.guid!!,
                document.docInfo?.clientId,
                properties)
    }
}
