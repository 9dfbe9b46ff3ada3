/*
 * Shared ViewModel that keeps the Bundle it was built with and sums active time: startTrackTime
 * marks a start, and stopTrackTime adds the whole seconds since then to timeOfActivity.
 */
package pl.selvalor.ks_aow.ui.common

import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.ViewModel

open class AOWViewModel(private val bundle: Bundle) : ViewModel() {

    fun getBundle() = bundle

    private var startTime: Long = SystemClock.elapsedRealtime()
        set(value) {
            field = value
        }

    open var timeOfActivity: Long = 0
        set(value) {
            field = value
        }


    /**
     * Zapamiętuje czas startu w ms
     */
    open fun startTrackTime() {
        startTime = SystemClock.elapsedRealtime()
    }

    /**
     * Dolicza czas aktywności w s
     */
    open fun stopTrackTime() {
        // Integer division drops partial seconds, e.g. 2,900 ms adds 2.
        val stopTime = (SystemClock.elapsedRealtime() - startTime) / 1000
        timeOfActivity += stopTime.toInt()
    }
}
