/*
 * Holds one scan matched against a verification item, with its state, quantity and timestamps, and
 * produces display text for the quantity and the scan time.
 */
package pl.selvalor.ks_aow.pojo

import android.text.format.DateUtils
import java.io.Serializable
import java.util.Date
import pl.selvalor.ks_aow.common.helper.DateFormatterHelper
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper
import pl.selvalor.ks_aow.model.MatchedScanState

class MatchedScan : BaseObject(), Serializable {
    var itemsToVerifyGuid: String? = null
    var matchedScanGuid: String = generateGuid()
    var correctedMatchedScanGuid: String? = null
    var scannedItemGuid: String? = null
    var itemToVerifyGuid: String? = null
    var isActive: Boolean = true
    var isLocal: Boolean = false
    var isProcessed: Boolean = false
    /**
     * Stores the ordinal of MatchedScanState, so reordering that enum changes the meaning of
     * stored values.
     */
    var state: Int = MatchedScanState.OK.ordinal
    var info: String? = null
    var quantity: Float = 0f
    var createdAt: Date? = null
    var updatedAt: Date? = null

    fun formattedQuantity(): String {
        return NumberFormatterHelper.instance.formatFloat(quantity)
    }

    /**
     * The branches are tested in order, so a scan made at 23:30 and viewed at 00:10 shows "Przed
     * chwilą" rather than a date, and a null createdAt gives "Teraz".
     */
    fun textScannedDate(): String {
        val beforeScan = Date(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS)

        if (createdAt == null) {
            return "Teraz"
        } else if (beforeScan.before(createdAt)) {
            return "Przed chwilą"
        } else if (DateUtils.isToday(createdAt!!.time)) {
            return "Dzisiaj"
        } else {
            return DateFormatterHelper().formatYearMonthDay(createdAt!!) ?: ""
        }
    }
    companion object {
        /**
         * A fixed value keeps serialized instances readable after the class changes.
         */
        private const val serialVersionUID = 20190617104400L
    }
}
