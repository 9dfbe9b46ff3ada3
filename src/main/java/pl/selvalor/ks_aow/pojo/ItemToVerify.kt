/*
 * Model of one item awaiting verification against scans. Plain fields are set by callers, while
 * codes, scanned items and matched scans are read through DAOs keyed by guid and
 * itemsToVerifyGuid, so those ids must be set before any of these methods run. Matched scans are
 * queried afresh on every call, so each state or quantity helper hits the database again. Display
 * helpers build names, dates and the quantity string, and the appendText extension at the end
 * joins name parts.
 */
package pl.selvalor.ks_aow.pojo

import io.reactivex.Flowable
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.CodeDao
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ItemToVerify {

    var guid: String? = null
    var itemGuid: String? = null
    var itemsToVerifyGuid: String? = null
    var deliveryGuid: String? = null
    var deliveryNumber: String? = null
    var deliveryDate: String? = null
    var quantity: Float? = null
    var expiryDate: String? = null
    var blozNumber: String? = null
    var form: String? = null
    var dose: String? = null
    var packageCode: String? = null
    var name: String? = null
    var codes: Array<String>? = null
        get() {
            // codes are loaded lazily from the database on first access
            if (field == null) {
                // guid must be non-null here; the loaded array is cached, and assigning null makes
                // the next read query again.
                field = CodeDao().getCodes(guid!!).toTypedArray()
            }
            return field
        }
    var ean: String? = null
    var lotNumber: String = ""

    /**
     * Prefers the explicit ean; otherwise derives one from codes, which may trigger the lazy
     * database load.
     */
    fun getEanForGrouping(): String {
        if (ean != null) {
            return ean!!
        }

        return getEanFromCodes()
    }

    /**
     * Picks the first code of length 13, else the first code, else an empty string; e.g. codes
     * ["12345", "1234567890123"] give "1234567890123".
     */
    fun getEanFromCodes(): String {
        val codes = this.codes
        val eanFilter: List<String>? = codes?.filter { code ->
            code.length == 13
        }

        if (eanFilter != null && eanFilter.count() > 0) {
            return eanFilter.first()
        }

        if (codes != null && codes.count() > 0) {
            return codes.first()
        }

        return ""
    }

    fun getFlowableScannedItem(): Flowable<List<ScannedItem>> {
        val dao = ScannedItemDao()
        val flowableScannedItem = dao.flowableScannedItems(guid!!)
        dao.close()
        return flowableScannedItem
    }

    fun getMatchedScans(): List<MatchedScan> {
        val dao = MatchedScanDao()
        val matchedScans = dao.getMatchedScans(itemsToVerifyGuid!!, guid!!)
        dao.close()
        return matchedScans
    }

    fun isError(): Boolean {
        // state is stored as an int and compared with the enum ordinal, so reordering
        // MatchedScanState changes which scans count.
        return getMatchedScans().filter { it.state == MatchedScanState.ERROR.ordinal }.count() > 0
    }

    fun isWarning(): Boolean {
        return getMatchedScans().filter { it.state == MatchedScanState.WARNING.ordinal }.count() > 0
    }

    /**
     * Sums every matched scan, whatever its state.
     */
    fun getScannedQuantity(): Float {
        var quantity = 0f

        getMatchedScans().forEach {
            quantity += it.quantity
        }

        return quantity
    }

    /**
     * Excludes ERROR scans but keeps WARNING ones; e.g. quantities 2 (warning) and 1 (error) give
     * 2 here and 3 from getScannedQuantity.
     */
    fun getAcceptedScannedQuantity(): Float {
        var quantity = 0f

        getMatchedScans().filter { it.state != MatchedScanState.ERROR.ordinal }.forEach {
            quantity += it.quantity
        }

        return quantity
    }

    /**
     * Returns an empty string instead of null.
     */
    fun firstName(): String {
        return if (name == null) "" else name!!
    }

    fun secondName(): String {
        var secondName = ""

        secondName = secondName.appendText(form)
        secondName = secondName.appendText(dose)
        secondName = secondName.appendText(packageCode)

        return secondName
    }

    fun formattedDeliveryDate() : String {
        return this.changeDateFormat(deliveryDate)
    }

    fun formattedExpiryDate() : String {
        return this.changeDateOnlyMonthFormat(expiryDate)
    }

    fun formattedQuantity() : String {
        return NumberFormatterHelper.instance.formatFloat(quantity)
    }

    /**
     * Parses a yyyy-MM-dd'T'HH:mm:ss string and keeps only the yyyy-MM-dd part; null, blank or
     * unparsable input yields an empty string because the exception is swallowed.
     */
    fun changeDateFormat(strDate: String?) : String {
        var outputDate = ""
        if (strDate != null && strDate.trim().isNotEmpty()) {
            try {
                var inputDateFormat: java.text.SimpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                val date: Date = inputDateFormat.parse(strDate)
                var outputDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                outputDate = outputDateFormat.format(date)
            } catch (e: Exception) {

            }
        }

        return outputDate
    }

    /**
     * Uses the same input and output patterns as changeDateFormat, so it also returns the full
     * yyyy-MM-dd date.
     */
    fun changeDateOnlyMonthFormat(strDate: String?) : String {
        var outputDate = ""
        if (strDate != null && strDate.trim().isNotEmpty()) {
            try {
                var inputDateFormat: java.text.SimpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                val date: Date = inputDateFormat.parse(strDate)
                var outputDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                outputDate = outputDateFormat.format(date)
            } catch (e: Exception) {

            }
        }

        return outputDate
    }

}

/**
 * Adds a separating space only when the receiver is non-empty; null or empty text returns the
 * receiver unchanged, e.g. "a" with "b" gives "a b", "" with "b" gives "b".
 */
fun String.appendText(text: String?): String {
    return if (this.isNotEmpty() && text != null && text.isNotEmpty()) {
        "$this $text"
    } else if (text != null && text.isNotEmpty()) {
        "$this$text"
    } else {
        this
    }
}
