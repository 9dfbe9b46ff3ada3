package pl.selvalor.ks_aow.common.tracker

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import pl.selvalor.ks_aow.AOWApplication

/**
 * Counts started activities across the app to detect foreground and background transitions.
 */
class ApplicationLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val TAG = "ApplicationLifecycleTracker"
    private var numOfCreated = 0
    private var numStarted = 0
    override fun onActivityCreated(p0: Activity, p1: Bundle?) {
        if (numOfCreated == 0)
            Log.d(TAG,"onActivityCreated: app started")
        numOfCreated ++
    }

    override fun onActivityStarted(p0: Activity) {
        // The first started activity means the app came to the foreground, so the timers restart.
        if (numStarted == 0) {
            Log.d(TAG,"onActivityStarted: foreground")
            AOWApplication.appInstance?.activityTracker?.notifyChangeApplicationStateInForeground()
        }
        numStarted++
    }

    override fun onActivityResumed(p0: Activity) {
    }

    override fun onActivityPaused(p0: Activity) {
    }

    override fun onActivityStopped(p0: Activity) {
        numStarted--
        if (numStarted == 0) {
            Log.d(TAG,"onActivityStarted: background")
            AOWApplication.appInstance?.activityTracker?.notifyChangeApplicationStateInBackground()
        }
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityDestroyed(p0: Activity) {
        numOfCreated--
        Log.d(TAG,"onActivityDestroyed: $numOfCreated")
    }
}
