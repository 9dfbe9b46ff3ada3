package pl.selvalor.ks_aow.common.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.view.WindowManager

/**
 * LOCK_FLAGS starts as a copy of DEFAULT_WAKE_LOCK_FLAGS, so later changes to
 * DEFAULT_WAKE_LOCK_FLAGS do not reach it. It is read on every call, so reassigning LOCK_FLAGS
 * affects only wake locks created afterwards.
 */
object PowerHelper {
    var DEFAULT_WAKE_LOCK_FLAGS = PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE
    var SCREEN_BRIGHT_LOCK_FLAGS = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE
    var LOCK_FLAGS = DEFAULT_WAKE_LOCK_FLAGS

    /**
     * Checks if argument Context has a USB or AC charger connected
     */
    fun isConnected(context: Context): Boolean {
        // A null receiver registers nothing and just returns the last sticky battery broadcast, so
        // there is nothing to unregister.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
        // -1 when the extra is absent matches neither plug type. Wireless charging also counts as
        // not connected.
        val chargePlug = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                || chargePlug == BatteryManager.BATTERY_PLUGGED_AC
    }

    /**
     * Keeps argument Activity always on if onlyIfPowerConnected flag is false or any
     * charger is connected
     */
    fun setKeepScreenOn(activity: Activity, onlyIfPowerConnected: Boolean) {
        if (!onlyIfPowerConnected || isConnected(activity)) {
            // The power state is checked only once. The flag is never cleared here, so the screen
            // stays on even after unplugging.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Basic method which creates new WakeLock with defined custom flag specified at flags,
     * LOCK_FLAGS by default
     */
    @JvmOverloads
    fun createWakeLock(context: Context, tagStr: String?, flags: Int = LOCK_FLAGS): WakeLock {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.newWakeLock(flags, tagStr)
    }

    /**
     * Acquires new WakeLock with LOCK_FLAGS value
     */
    fun wakeLockAcquire(context: Context, tagStr: String?): WakeLock {
        val wl = createWakeLock(context, tagStr, LOCK_FLAGS)
        // No timeout is given, so the lock is held until wakeLockRelease is called with this
        // instance.
        wl.acquire()
        return wl
    }

    /**
     * Acquires new WakeLock with custom defined flags
     */
    fun wakeLockAcquire(context: Context, tagStr: String?, flags: Int): WakeLock {
        val wl = createWakeLock(context, tagStr, flags)
        wl.acquire()
        return wl
    }

    /**
     * Acquires and returns previously created wake lock if valid
     */
    fun wakeLockAcquire(wLock: WakeLock?): WakeLock? {
        wLock?.run {
            acquire()
        }
        return wLock
    }

    /**
     * Releases previously acquired wake lock
     */
    fun wakeLockRelease(wLock: WakeLock?): WakeLock? {
        // A null lock passes through unchanged. Each acquire of a lock needs a matching release.
        wLock?.run {
            release()
        }
        return wLock
    }
}
