package pl.selvalor.ks_aow.common.helper

import java.time.DateTimeException
import java.time.LocalDate
import java.time.YearMonth

/**
 * The data of a GS1 DataMatrix on a pack: product code [pc] (GTIN-14, AI 01), [lot] (AI 10),
 * expiry date (AI 17, YYMMDD) and serial number [sn] (AI 21). A field the code lacks is "".
 */
class Gs1DataMatrixObject(val pc: String, val lot: String, private val expiry: String, val sn: String) {

    /**
     * The expiry date as yyyy-MM-dd, or "" when there is none. Years are 20YY; day 00 means the
     * last day of the month, so "250200" gives "2025-02-28".
     */
    fun formattedExpiryDate(): String {
        if (expiry.length != 6 || !expiry.all(Char::isDigit)) return ""
        val year = 2000 + expiry.substring(0, 2).toInt()
        val month = expiry.substring(2, 4).toInt()
        val day = expiry.substring(4, 6).toInt()
        return try {
            (if (day == 0) YearMonth.of(year, month).atEndOfMonth() else LocalDate.of(year, month, day)).toString()
        } catch (e: DateTimeException) {
            ""
        }
    }
}
