/*
 * Finds the device serial number and stores it in the application's shared observables, only on
 * devices whose manufacturer string contains DEVICE_NAME. From Android Q on, the serial comes
 * asynchronously: setupSerialNumber requests an EMDKManager with this object as listener, and
 * onOpened later reads the serial from an OEM content provider. On older versions it is read
 * directly from Build. The activity given to checkPermission or setupSerialNumber is kept, because
 * onOpened needs its content resolver.
 */
package pl.selvalor.ks_aow.common.helper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.symbol.emdk.EMDKManager
import com.symbol.emdk.EMDKManager.EMDKListener
import com.symbol.emdk.EMDKManager.FEATURE_TYPE
import com.symbol.emdk.EMDKResults
import com.symbol.emdk.ProfileConfig
import com.symbol.emdk.ProfileManager
import com.symbol.emdk.ProfileManager.PROFILE_FLAG.SET
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.PermissionValue

class SerialNumberHelper : EMDKListener {

    /**
     * Set before any EMDK request, because retrieveOEMInfo returns "" while this is null.
     */
    private var activity: Activity? = null

    /**
     * Compared against the lowercased manufacturer, so this value must stay lowercase to match.
     */
    private val DEVICE_NAME: String = "zebra"
    private val PROFILE_NAME = "SerialNumberProfile"

    /**
     * The only URI read, in onOpened.
     */
    private val URI_SERIAL: String = "content://oem_info/oem.zebra.secure/build_serial"
    private val URI_IMEI: String = "content://oem_info/wan/imei"
    private val URI_BT_MAC: String = "content://oem_info/oem.zebra.secure/bt_mac"

    fun isCorrectDevice(): Boolean {
        return android.os.Build.MANUFACTURER.lowercase().contains(DEVICE_NAME)
    }

    /**
     * True only for a matching manufacturer below Q: SDK 28 gives true, SDK 29 gives false, and a
     * non-matching manufacturer always gives false.
     */
    fun isNeedPermission(): Boolean {
        return if (android.os.Build.MANUFACTURER.lowercase()
                .contains(DEVICE_NAME) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            false
        } else android.os.Build.MANUFACTURER.lowercase().contains(DEVICE_NAME)
    }

    fun checkPermission(activity: Activity) {
        this.activity = activity

        // If the permission is missing, only a request is made and no serial is read here. If it
        // is granted, setup runs with a handler that ignores errors.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_PHONE_STATE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
                PermissionValue.READ_PHONE_STATE_PERMISSION
            )
        } else {
            setupSerialNumber( activity ) { }
        }
    }

    /**
     * onError is called only when the EMDK request fails. Other branches never report errors, and
     * non-matching devices change nothing.
     */
    fun setupSerialNumber(activity: Activity, onError: (String)-> Unit) {
        this.activity = activity

        if (android.os.Build.MANUFACTURER.lowercase()
                .contains(DEVICE_NAME) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            val results = EMDKManager.getEMDKManager(activity, this)
            if(results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
                // Empty until onOpened replaces it with the value from the provider.
                AOWApplication.appInstance?.commonObservables?.serialNumber = ""
            } else {
                val msg = activity.getString(R.string.get_serial_number_error)
                onError(msg)
            }
        } else if (android.os.Build.MANUFACTURER.lowercase()
                .contains(DEVICE_NAME) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        ) {
            // Used for API levels O through P.
            AOWApplication.appInstance?.commonObservables?.serialNumber = android.os.Build.getSerial()
        } else if (android.os.Build.MANUFACTURER.lowercase()
                .contains(DEVICE_NAME) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        ) {
            // Build.SERIAL is used below O.
            AOWApplication.appInstance?.commonObservables?.serialNumber = android.os.Build.SERIAL
        }
    }

    /**
     * Runs once the EMDKManager is ready. It applies the PROFILE_NAME profile with an empty config
     * and the SET flag, then reads the serial.
     */
    override fun onOpened(emdkmanager: EMDKManager?) {
        val profileManager = (emdkmanager?.getInstance(FEATURE_TYPE.PROFILE) as ProfileManager)
        val profileConfig = ProfileConfig()
        profileManager.processProfile(PROFILE_NAME,
            SET,
            profileConfig
        )

        AOWApplication.appInstance?.commonObservables?.serialNumber = retrieveOEMInfo(Uri.parse(URI_SERIAL))
    }

    override fun onClosed() {
        TODO("Not yet implemented")
    }

    /**
     * Returns "" when there is no activity, the query gives a null cursor, there are no rows, or a
     * row has no columns. Otherwise it returns the first column whose getString does not throw.
     * For columns [a, b] where a throws, b is returned. use() closes the cursor on every return.
     */
    private fun retrieveOEMInfo(uri: Uri): String {
        activity?.let {
            val cursor: Cursor? = it.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.count < 1) {
                    val str =
                        "Error: This app does not have access to call OEM service. Please assign access to " + uri + " through MX.  See ReadMe for more information"
                    return ""
                } else {
                    while (it.moveToNext()) {
                        if (it.columnCount == 0) {
                            "Error: $uri does not exist on this device"
                            return ""
                        } else {
                            for (i in 0 until it.columnCount) {
                                try {
                                    // Any exception moves on to the next column. If every column
                                    // fails, the loop moves to the next row.
                                    return it.getString(it.getColumnIndex(it.getColumnName(i)))
                                } catch (e: Exception) {
                                    continue
                                }
                            }
                        }
                    }
                }
            }
        }
        return ""
    }
}
