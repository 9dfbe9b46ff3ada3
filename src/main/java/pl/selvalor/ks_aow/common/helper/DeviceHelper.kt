/*
 * Builds a readable device name from the build manufacturer and model.
 */
package pl.selvalor.ks_aow.common.helper

import android.os.Build

class DeviceHelper{
    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // startsWith is case-sensitive. Manufacturer "maker" with model "maker X1" gives
            // "Maker X1", and with model "X1" also gives "Maker X1".
            return if (model.startsWith(manufacturer)) {
                capitalize(model)
            } else capitalize(manufacturer) + " " + model
        }

    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character is uppercased, and the rest stays as it is.
        return if (Character.isUpperCase(first)) s else Character.toUpperCase(first).toString() + s.substring(1)
    }
}
