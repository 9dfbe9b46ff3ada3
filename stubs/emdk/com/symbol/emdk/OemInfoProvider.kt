// Stand-in for the OEM info service of a Zebra device (content://oem_info/...), from which the app reads the
// device's serial number once EMDK has opened (SerialNumberHelper). The app does not register it: the host that
// plays the device does, under the authority "oem_info", and gives it the device's serial.
package com.symbol.emdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class OemInfoProvider : ContentProvider() {

    /** The serial number the device was given. */
    var serial: String = ""

    override fun onCreate(): Boolean = true

    /** One row with the serial for `oem.zebra.secure/build_serial`; nothing for any other address. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        if (uri.path == "/oem.zebra.secure/build_serial") MatrixCursor(arrayOf("build_serial")).apply { addRow(arrayOf(serial)) } else null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
