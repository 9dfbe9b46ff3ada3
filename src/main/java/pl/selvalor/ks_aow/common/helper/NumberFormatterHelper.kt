/*
 * Formats nullable floats as text with at most two decimals, through one shared instance.
 */
package pl.selvalor.ks_aow.common.helper

import java.text.DecimalFormat
import java.text.NumberFormat

class NumberFormatterHelper {
    /**
     * Drops trailing zeros and rounds: 2.0 gives "2" and 3.456 gives "3.46".
     */
    val floatFormatter: NumberFormat = DecimalFormat("##.##");

    fun formatFloat(value: Float?): String {
        if (value == null) return ""

        return floatFormatter.format(value);
    }

    companion object {
        val instance: NumberFormatterHelper = NumberFormatterHelper();
    }
}
