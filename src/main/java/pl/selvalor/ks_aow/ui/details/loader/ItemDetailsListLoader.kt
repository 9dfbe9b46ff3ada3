/*
 * Builds the flat row list for an item details screen from Bundle arguments and database lookups.
 * loadData first reads the bundle. For CODE items it then groups items to verify by expiry date
 * plus lot and makes one parent row per group, with that group's matched scans as subrows. After
 * that it adds parent rows for scanned items that have no item to verify, grouped by identifier
 * guid. The mainRows and selectedRows fields are filled during loadData. Parent rows are sorted
 * newest first, and a row's subrows are emitted only when the row is expanded.
 */
package pl.selvalor.ks_aow.ui.details.loader

import android.os.Bundle
import java.util.Collections
import java.util.Date
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRow
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRowType

class ItemDetailsListLoader(val bundle: Bundle?) {

    private var itemsToVerifyGuid: String? = null
    private var code: String? = null
    private var ean: String? = null
    private var editingScannedItem: ScannedItem? = null
    private var itemsToVerify: ItemsToVerify? = null
    private var itemType: ScannedCodeType = ScannedCodeType.CODE

    /**
     * Guids of parent rows whose subrows are shown. They come from the bundle, from items to
     * verify in error or warning, and from unrelated scans with a state above OK.
     */
    private val selectedRows: MutableSet<String?> = mutableSetOf()

    /**
     * Parent rows from both sections, each holding its own subrows, collected before the final
     * sort and flattening.
     */
    private val mainRows = ArrayList<ItemDetailsListRow>()

    companion object {
        const val WHERE_CLAUSE = "whereClause"
        const val ITEM_NAME_CLAUSE = "name"
    }

    fun loadData(): ArrayList<ItemDetailsListRow> {
        val itemToVerifyDao = ItemToVerifyDao()
        val rows = ArrayList<ItemDetailsListRow>()
        val matchedScanDao = MatchedScanDao()
        val scannedItemDao = ScannedItemDao()

        // load initial data from bundle
        fillDataFromBoundle()
        // A null bundle also ends here, because both fields stay null. The DAOs are closed before
        // the empty list is returned.
        if (itemsToVerifyGuid == null || ean == null) {
            itemToVerifyDao.close()
            matchedScanDao.close()
            scannedItemDao.close()
            return rows
        }

        // create header
        val header = ItemDetailsListRow().apply {
            rowType = ItemDetailsListRowType.LOT
            isHeader = true
            date = "Data ważności"
            lot = "Seria"
            // The label matches the two quantity formats built in createRowForItem.
            quantity = if (itemsToVerify?.itemsVisible == true) "Zeskanowano/Stan" else "Zeskanowano"
        }
        rows.add(header)


        if (itemType == ScannedCodeType.CODE) {
            // find all items to verify ITV
            val verifiedItems = itemToVerifyDao.getItemToVerifies(itemsToVerifyGuid!!, ean!!)

            // group items to verify
            val groupedVerifiedItems = verifiedItems.groupBy { it.expiryDate + it.lotNumber }.toSortedMap(Collections.reverseOrder())

            for ((_, itemToVerifies) in groupedVerifiedItems) {
                createRelatedRows(itemToVerifies, scannedItemDao, matchedScanDao)
            }
        }

        createUnrelateRows(scannedItemDao)
        // sortByDescending is stable, so rows with equal creation times keep the order in which
        // they were added.
        if (mainRows.size > 1) mainRows.sortByDescending { it.getCreateAt() }

        for (row in mainRows) {
            rows.add(row)
            // Subrows follow their parent directly, and only when the parent is selected or its
            // guid was collected in selectedRows.
            if (row.isSelected || selectedRows.contains(row.itemToVerifyGuid)) {
                rows.addAll(row.subrows)
            }
        }

        itemToVerifyDao.close()
        matchedScanDao.close()
        scannedItemDao.close()
        return rows
    }

    private fun fillDataFromBoundle() {
        bundle?.let {
            val selRows = bundle.getSerializable("selectedRows") as Array<String>
            itemsToVerifyGuid = bundle.getString("itemsToVerifyGuid")
            code = bundle.getString("code")
            ean = bundle.getString("ean")
            editingScannedItem = bundle.getSerializable("scannedItem") as ScannedItem?
            itemType = ScannedCodeType.values()[bundle.getInt("codeType")]

            // The parent record is loaded once and the DAO closed at once. itemsToVerify later
            // decides whether stock is shown and whether correction is enabled.
            with(ItemsToVerifyDao()) {
                itemsToVerifyGuid?.let {
                    itemsToVerify = getByGuid(itemsToVerifyGuid!!)
                }
                close()
            }

            selRows?.let {
                selectedRows.addAll(selRows)
            }
        }
    }


    /**
     * First section of the list
     * Add rows with verified items
     */
    private fun createRelatedRows(items: List<ItemToVerify>, scannedItemDao: ScannedItemDao, matchedScanDao: MatchedScanDao) {

        /////////////////////////////////////
        // add logical row
        val row = createRowForItem(items)
        // This reads the scanned part of the quantity text. For example, "1 234,5 / 10" loses its
        // whitespace, becomes "1234,5/10", splits to "1234,5", and parses as 1234.5.
        val quantity = if (row.quantity.isNotEmpty()) row.quantity.replace("\\s+".toRegex(), "").split("/")[0].replace(',', '.').toFloat() else 0f
        // The row is listed when stock is visible or something was scanned. Otherwise its subrows
        // are still built but never shown.
        if (itemsToVerify?.itemsVisible == true || quantity > 0f) {
            mainRows.add(row)
        }

        //////////////////////////////////////
        // create subrows
        val subrows = mutableListOf<MatchedScan>()

        // check if editing scan matched
        editingScannedItem?.matchedScan?.itemToVerifyGuid?.let {
            // The editing scan goes first among the subrows when its item to verify is any member
            // of this group.
            val matched = mutableListOf<ItemToVerify>()
            items.forEach { verifiedItem ->
                if (verifiedItem.guid == editingScannedItem?.matchedScan?.itemToVerifyGuid)
                    matched.add(verifiedItem)
            }
            if (matched.size > 0) {
                subrows.add(editingScannedItem!!.matchedScan!!)
            }
        }

        // matched scans of each item in the group
        val notEditingSubrows = ArrayList<MatchedScan>()
        for (row in items) {
            val scans = matchedScanDao.getMatchedScans(row.itemsToVerifyGuid!!, row.guid!!)
            // Only scans with a positive quantity are kept, newest update first, within each item
            // in group order.
            val sorted = scans.filter { it.quantity > 0 }.sortedByDescending { it.updatedAt }
            notEditingSubrows.addAll(sorted)
        }

        subrows.addAll(notEditingSubrows)


        // Subrows form the block separator, scan header, scans, separator. A group with no scans
        // gets no subrows.
        if (subrows.size > 0) {
            row.addRow(createSeparatorRow())
            row.addRow(createScanHeader())
        }

        // add scans below
        for (scan in subrows) {
            row.addRow(createScanRow(scan, scannedItemDao))
        }

        // separator
        if (subrows.size > 0) {
            row.addRow(createSeparatorRow())
        }
    }

    /**
     * Second section
     * Add rows with scanned items that are not assigned to any ITV
     */
    private fun createUnrelateRows(scannedItemDao: ScannedItemDao) {
        val data = mutableListOf<ScannedItem>()

        // try to find editing
        editingScannedItem?.let {
            // An editing item with no matched item to verify belongs to this unrelated section.
            if (editingScannedItem?.matchedScan?.itemToVerifyGuid == null) {
                data.add(editingScannedItem!!)
            }
        }

        data.addAll(unrelatedScans(itemsToVerifyGuid!!, code!!, itemType, scannedItemDao))

        // Sorting on identifierGuid plus createdAt keeps items with the same identifier next to
        // each other. The grouping loop below depends on this, because it opens a new parent
        // whenever the identifier changes.
        if (data.size > 1) data.sortByDescending { it.identifierGuid + it.createdAt }

        // section holds the identifier of the group being filled, and total holds that group's
        // running quantity.
        var section: String? = ""
        var parentRow: ItemDetailsListRow? = null
        var total = 0F

        data.forEach { it ->

            if (it.matchedScan != null && it.matchedScan!!.state > MatchedScanState.OK.ordinal) {
                selectedRows.add(it.identifierGuid)
            }

            // create new parent row
            if (section != it.identifierGuid) {
                // Closes the previous group with a separator before opening the next one, if it
                // got any subrows.
                if (parentRow?.subrows?.size ?: 0 > 0) {
                    parentRow?.addRow(createSeparatorRow())
                }
                parentRow = createRowForScan(it, it.identifierGuid)
                mainRows.add(parentRow!!)

                parentRow?.addRow(createSeparatorRow())
                parentRow?.addRow(createScanHeader())
                section = it.identifierGuid
                total = 0F
            }

            // add sub row
            parentRow?.addRow(createScanRow(it.matchedScan!!, scannedItemDao))
            total += it.quantity ?: 0F
            // The parent's quantity is overwritten with the group's running total. Scans of 2 and
            // 3.5 leave the formatted value of 5.5.
            parentRow?.quantity = NumberFormatterHelper.instance.formatFloat(total)
        }

        // Add separator row at end of the group
        if (parentRow?.subrows?.size ?: 0 > 0) {
            parentRow?.addRow(createSeparatorRow())
        }
    }

    private fun createRowForItem(items: List<ItemToVerify>): ItemDetailsListRow {
        // All items in the list share one expiryDate and lotNumber key, so the first item supplies
        // the date, lot and guid.
        val item = items.first()
        val result = ItemDetailsListRow().apply {
            rowType = ItemDetailsListRowType.LOT
            isHeader = false
            date = item.formattedExpiryDate()
            lot = item.lotNumber ?: ""
            itemToVerifyGuid = item.guid
            itemToVerify = item
        }

        // if items to verify has error or warning, mark row as selected
        items.forEach { itv ->
            if (itv.guid != null) {
                // Items in error or warning are added before the selection check below, so such a
                // group opens expanded.
                if (itv.isError() || itv.isWarning()) {
                    selectedRows.add(itv.guid!!)
                }
            }
        }

        // sum items quantity from ITV group
        var isRowSelected = false
        var totalToVerifyQuantity = 0F
        var totalScannedQuantity = 0F
        items.forEach { itemToVerify ->
            totalToVerifyQuantity += itemToVerify.quantity ?: 0F
            totalScannedQuantity += itemToVerify.getScannedQuantity()
            // One selected member is enough to mark the whole group row as selected.
            if (itemToVerify.guid != null && selectedRows.contains(itemToVerify.guid)) {
                isRowSelected = true
            }
        }

        // if editing belongs to current group, modify quantity
        if (editingScannedItem?.matchedScan?.itemToVerifyGuid != null &&
                items.any { it.guid == editingScannedItem?.matchedScan?.itemToVerifyGuid }) {

            // Adds the editing item's quantity when it is matched to any item of the group.
            totalScannedQuantity += editingScannedItem?.quantity ?: 0F
        }

        // With stock visible the text is the formatted scanned total, " / ", then the formatted
        // stock total. createRelatedRows parses this text back, splitting on the slash.
        if (itemsToVerify?.itemsVisible == true) {
            result.quantity = NumberFormatterHelper.instance.formatFloat(totalScannedQuantity) + " / " +
                    NumberFormatterHelper.instance.formatFloat(totalToVerifyQuantity)
        } else {
            result.quantity = NumberFormatterHelper.instance.formatFloat(totalScannedQuantity)
        }

        result.isSelected = isRowSelected
        return result
    }

    /**
     * Creates row for a scanned item
     */
    private fun createRowForScan(scannedItem: ScannedItem, guid: String?): ItemDetailsListRow {

        return ItemDetailsListRow().apply {
            rowType = ItemDetailsListRowType.LOT
            isHeader = false
            // The elvis operator turns a missing expiry date into an empty date column.
            date = scannedItem.formattedExpiryDate() ?: ""
            lot = scannedItem.lotNumber ?: ""
            quantity = scannedItem.quantity.toString()
            itemToVerifyGuid = guid
            itemToVerify = null
            // The row is expanded when its identifier guid is in selectedRows.
            isSelected = selectedRows.contains(guid)
            this.scannedItem = scannedItem
        }
    }

    private fun createSeparatorRow(): ItemDetailsListRow {
        val separator = ItemDetailsListRow()
        separator.rowType = ItemDetailsListRowType.SEPARATOR
        return separator
    }


    private fun createScanHeader(): ItemDetailsListRow {
        val header = ItemDetailsListRow()
        header.rowType = ItemDetailsListRowType.SCAN
        header.isHeader = true
        return header
    }

    private fun createScanRow(scan: MatchedScan, scannedItemDao: ScannedItemDao): ItemDetailsListRow {
        val row = ItemDetailsListRow()
        row.rowType = ItemDetailsListRowType.SCAN
        row.isHeader = false
        // Correction stays disabled when the parent record was not loaded.
        row.isCorrectionEnabled = itemsToVerify?.correctionEnabled ?: false
        row.quantity = scan.formattedQuantity()

        // find scan item
        val scannedItem = scan.scannedItemGuid?.let { scannedItemDao.getByGuid(it) }
        row.scannedItem = scannedItem
        row.matchedScan = scan


        // mark the editing scan
        if (scan == editingScannedItem?.matchedScan) {
            row.date = scan.textScannedDate()
            row.isEditing = true
            row.setCreateAt(Date()) // show first
            row.scannedItem = editingScannedItem
        } else {
            row.date = scan.textScannedDate()
            row.isEditing = false
            row.setCreateAt(scan.createdAt)
        }

        row.info = scan.info ?: ""
        // The state is an int compared with enum ordinals, so each scan row gets at most one of
        // the error and warning flags.
        row.isError = (scan.state == MatchedScanState.ERROR.ordinal)
        row.isWarning = (scan.state == MatchedScanState.WARNING.ordinal)
        return row
    }

    /**
     * Delegates to the DAO query for scanned items under this parent that match the code value and
     * type but have no item to verify.
     */
    private fun unrelatedScans(itemsToVerifyGuid: String, value: String, type: ScannedCodeType, scannedItemDao: ScannedItemDao): List<ScannedItem> {
        return scannedItemDao.getAllScannedItemsWithoutItemtoVerify(itemsToVerifyGuid, value, type)
    }
}
