/*
 * Turns per-activity lifecycle callbacks into app-level foreground and background events for the
 * activity tracker. numStarted counts started activities: going from 0 to 1 marks foreground, and
 * dropping back to 0 marks background. Switching between activities, where the next starts before
 * the previous stops, therefore triggers neither event. numOfCreated is only logged.
 */
package pl.selvalor.ks_aow.common.tracker

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import pl.selvalor.ks_aow.AOWApplication

class ApplicationLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val TAG = "ApplicationLifecycleTracker"
    private var numOfCreated = 0
    private var numStarted = 0
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only the first created activity is logged as an app start.
        if (numOfCreated == 0)
            Log.d(TAG,"onActivityCreated: app started")
        numOfCreated ++
    }

    override fun onActivityStarted(activity: Activity) {
        if (numStarted == 0) {
            Log.d(TAG,"onActivityStarted: foreground")
            AOWApplication.appInstance?.activityTracker?.notifyChangeApplicationStateInForeground()
        }
        numStarted++
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        numStarted--
        if (numStarted == 0) {
            Log.d(TAG,"onActivityStarted: background")
            AOWApplication.appInstance?.activityTracker?.notifyChangeApplicationStateInBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        numOfCreated--
        Log.d(TAG,"onActivityDestroyed: $numOfCreated")
    }
}
