package pl.selvalor.ks_aow.common.helper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Converts dates between the year-month-day form shown and typed on screen (yyyy-MM-dd) and the
 * OSOZ EDI form in which documents carry expiry dates and scans store them
 * (yyyy-MM-dd'T'HH:mm:ss, at midnight). Input is read as year-month-day from its start, so
 * "2025-1-5" and "2025-01-05T00:00:00" both give 5 January 2025; text that is no date gives "".
 */
class DateFormatterHelper {

    fun formatYearMonthDayToOSOZEdiFormat(date: String): String =
        dateFromFormatYearMonthDay(date)?.let { format(it, OSOZ_EDI) } ?: ""

    fun formatYearMonthDayFromOSOZEdiFormat(date: String?): String =
        date?.let(::dateFromFormatYearMonthDay)?.let(::formatYearMonthDay) ?: ""

    fun formatYearMonthDay(date: Date): String = format(date, YEAR_MONTH_DAY)

    fun dateFromFormatYearMonthDay(text: String): Date? = try {
        SimpleDateFormat(YEAR_MONTH_DAY, Locale.US).apply { isLenient = false }.parse(text.trim())
    } catch (e: ParseException) {
        null
    }

    private fun format(date: Date, pattern: String) = SimpleDateFormat(pattern, Locale.US).format(date)

    companion object {
        private const val YEAR_MONTH_DAY = "yyyy-MM-dd"
        private const val OSOZ_EDI = "yyyy-MM-dd'T'00:00:00"

        val instance = DateFormatterHelper()
    }
}
