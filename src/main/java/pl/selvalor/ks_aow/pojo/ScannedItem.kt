/*
 * Models one scanned barcode with its lot, expiry, quantity and sync state, and derives display
 * text and a grouping key from those fields. The lazy ean feeds identifierGuid, which prefers the
 * matched scan's item-to-verify guid and otherwise builds a composite key; the formatting methods
 * pass raw values to shared helpers.
 */
package pl.selvalor.ks_aow.pojo

import android.text.format.DateUtils
import se.injoin.gs1utils.GTIN
import java.io.Serializable
import java.util.Date
import pl.selvalor.ks_aow.common.helper.DateFormatterHelper
import pl.selvalor.ks_aow.common.helper.Gs1DataMatrixParser
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper

class ScannedItem : BaseObject(), Serializable {

    var correctedMatchedScanGuid: String? = null
    var correctedScannedItemGuid: String? = null
    var deliveryGuid: String? = null
    var expiryDate: String? = null
    var itemGuid: String? = null
    var itemName: String? = null
    var itemsToVerifyGuid: String? = null
    var lotNumber: String? = null
    var notes: String? = null
    var quantity: Float? = null
    var quantityBeforeCorrected: Float? = null
    var scannedCode: String? = null
    /**
     * Each new instance gets a generated guid; ScannedItemMapper.fromRealm replaces it with the
     * stored one.
     */
    var scannedItemGuid: String = generateGuid()
    var scannedQuantity: Float? = null
    var userGuid: String? = null
    var itemBlozNumber: String? = null
    var isActive: Boolean = true
    var localUpdate: Boolean = true
    var scannedCodeType: String = ""
    var scannedCodeSource: String = ""
    var createdAt: Date? = null
    var duration: Long = 0
    var updatedAt: Date? = null
    var uploadAt: Date? = null
    var kowalVerificationResult: Boolean? = null
    var kowalVerificationMessage: String? = null
    var matchedScan: MatchedScan? = null


    /**
     * Computed once on first read, so changing scannedCode afterwards leaves ean unchanged. A
     * non-GTIN code is parsed as a GS1 DataMatrix and its pc element is kept; one leading zero is
     * then dropped when the result is over 13 characters, e.g. 05901234567890 becomes
     * 5901234567890.
     */
    val ean: String by lazy {
        var ret: String = scannedCode ?: ""
        val c = scannedCode
        if (!GTIN.isGTIN(c) && c != null) {
            //Jeśli jest to datamatrix
            val scan = Gs1DataMatrixParser().parse(c)
            ret = scan.pc
            // Strip a leading 0 from codes longer than 13 characters
            if (ret.length > 13 && ret.startsWith("0")) {
                ret = ret.removePrefix("0")
            }
        }
        return@lazy ret
    }

    /**
     * Recomputed on each read. With no matched scan, ean 5901234567890, lot ab12 and no expiry
     * give 5901234567890:AB12:, so lots that differ only in case share a key.
     */
    val identifierGuid: String
        get() {
            return matchedScan?.itemToVerifyGuid
                    ?: "${ean}:${(lotNumber ?: "").toUpperCase()}:${expiryDate ?: ""}"
        }

    fun formattedQuantity(): String? {
        return NumberFormatterHelper.instance.formatFloat(quantity)
    }

    fun formattedExpiryDate(): String? {
        return DateFormatterHelper.instance.formatYearMonthDayFromOSOZEdiFormat(expiryDate)
    }

    fun textScannedDate(): String {
        val hourMilis: Long = DateUtils.HOUR_IN_MILLIS
        val dateBeforeHour = Date(System.currentTimeMillis() - hourMilis)
        val dateCreatedAt = createdAt
        // Order matters: the last-hour check runs before the today check, so a scan made at 23:30
        // and viewed at 00:10 reads Przed chwilą rather than a date.
        when {
            dateCreatedAt == null -> {
                return "Teraz"
            }
            dateBeforeHour.before(dateCreatedAt) -> {
                return "Przed chwilą"
            }
            DateUtils.isToday(dateCreatedAt.time) -> {
                return "Dzisiaj"
            }
            else -> {
                val dateFormatter = DateFormatterHelper()
                // Anything older than today falls back to the formatted date, or to an empty
                // string if the formatter yields null.
                return dateFormatter.formatYearMonthDay(dateCreatedAt) ?: ""
            }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 20180617104400
    }
}
