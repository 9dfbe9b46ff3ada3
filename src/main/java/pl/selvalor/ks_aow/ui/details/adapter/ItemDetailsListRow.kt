/*
 * Holds the data for one line of the item details list: its kind and header flag, the item, scan
 * or match it stands for, display strings, state flags and child rows. Through addRow, a parent
 * row also tracks the newest creation date among its non-header scan children.
 */
package pl.selvalor.ks_aow.ui.details.adapter

import java.util.ArrayList
import java.util.Date

import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedItem

class ItemDetailsListRow {
    var isCorrectionEnabled: Boolean = false

    var rowType: ItemDetailsListRowType = ItemDetailsListRowType.SEPARATOR
    var isHeader: Boolean = false
    var itemToVerify: ItemToVerify? = null
    var itemToVerifyGuid: String? = null
    var matchedScan: MatchedScan? = null
    var scannedItem: ScannedItem? = null
    var isSelected: Boolean = false
    var isEditing: Boolean = false
    var isWarning: Boolean = false
    var isError: Boolean = false
    private var createAt: Date? = null

    fun getCreateAt(): Date? {
        return createAt
    }

    fun setCreateAt(createAt: Date?) {
        this.createAt = createAt
    }

    var subrows: ArrayList<ItemDetailsListRow> = arrayListOf()

    var lot: String = ""
    var date: String = ""
    var info: String = ""
    var quantity: String = ""

    /**
     * A row can be removed only when correction is on and it carries a scanned item or a matched
     * scan.
     */
    val canRemove: Boolean get() =
            isCorrectionEnabled && (scannedItem != null || matchedScan != null)


    // Adds a child row; for scan rows, takes over the child's date unless it is not later than the current one
    fun addRow(childRow:ItemDetailsListRow) {
        subrows.add(childRow)

        if (childRow.rowType == ItemDetailsListRowType.SCAN && !childRow.isHeader) {
            val createAt = this.createAt
            if (createAt != null) {
                val item = childRow.getCreateAt()

                if (item != null) {
                    // Keeps the later date. If the row holds 10:00 and the child 10:05, the row
                    // moves to 10:05, while a 09:55 child leaves it unchanged.
                    if (item.after(createAt)) {
                        this.createAt = childRow.getCreateAt()
                    }
                }
                else {
                    this.createAt = childRow.getCreateAt()
                }
            }
            else {
                this.createAt = childRow.getCreateAt()
            }
        }
    }
 }
