/*
 * Builds, on a background thread, the list rows for the verification whose guid arrives in the
 * bundle under "ItemsToVerifyGuid". Each item to verify and each distinct unmatched-scan group is
 * wrapped in an ItemForEanRow. These wrappers are then grouped by an EAN, notes or name key into
 * EanRows. A group is kept only if the verification's items are visible or the group has accepted
 * scanned quantity. Every DAO opened here is closed after its query.
 */
package pl.selvalor.ks_aow.ui.main.loader

import android.content.Context
import android.os.Bundle
import pl.selvalor.ks_aow.common.list.FragmentListLoader
import pl.selvalor.ks_aow.model.dao.ItemDao
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.pojo.Item
import pl.selvalor.ks_aow.ui.main.adapter.EanRow
import pl.selvalor.ks_aow.ui.main.adapter.ItemForEanRow
import pl.selvalor.ks_aow.ui.main.adapter.UnrelatedScans

class ItemsListLoader(context: Context, val bundle: Bundle?) : FragmentListLoader<EanRow>(context) {

    override fun loadInBackground(): ArrayList<EanRow>? {
        val eanRows = ArrayList<EanRow>()
        var selectedRows = mutableSetOf<String>()
        var itemsToVerifyGuid: String? = null

        bundle?.let {
            @Suppress("UNCHECKED_CAST")
            (bundle.getSerializable("SelectedRows") as Array<String>?)?.apply {
                selectedRows = toMutableSet()
            }
            itemsToVerifyGuid = it.getString("ItemsToVerifyGuid")
        }

        // Without a bundle or guid, the loader returns an empty list rather than null, and no DAO
        // is opened.
        itemsToVerifyGuid ?: return eanRows

        val itemForEans = ArrayList<ItemForEanRow>()
        // Items to verify are added before unrelated scans. Because mutableMapOf keeps insertion
        // order, groups appear in first-seen key order, and within a group the item to verify
        // comes before scans.
        itemForEans.addAll(createItemForEanRowForItemToVerifies(itemsToVerifyGuid!!))
        itemForEans.addAll(createItemForEanRowForUnrelatedScans(itemsToVerifyGuid!!))

        eanRows.addAll(createRows(itemForEans, itemsToVerifyGuid!!))

        return eanRows
    }

    private fun createItemForEanRowForItemToVerifies(itemsToVerifyGuid: String): List<ItemForEanRow> {
        val itemsToVerifyDao = ItemToVerifyDao()
        val itemsToVerifies = itemsToVerifyDao.getAllItemsToVerify(itemsToVerifyGuid)
        val rows = ArrayList<ItemForEanRow>()
        // Each wrapper has only its item set; unrelatedScan stays unset.
        itemsToVerifies.forEach() {
            rows.add(ItemForEanRow().apply { item = it })
        }
        itemsToVerifyDao.close()
        return rows
    }

    private fun createItemForEanRowForUnrelatedScans(itemsToVerifyGuid: String): List<ItemForEanRow> {
        val scannedItemsDao = ScannedItemDao()
        // The DAO is passed in and closed here once unrelatedScans returns.
        val unrelatedScans = unrelatedScans(itemsToVerifyGuid, scannedItemsDao)
        val rows = ArrayList<ItemForEanRow>()
        unrelatedScans.forEach() {
            rows.add(ItemForEanRow().apply { unrelatedScan = it })
        }
        scannedItemsDao.close()
        return rows
    }

    private fun createRows(itemForEans: List<ItemForEanRow>, itemsToVerifyGuid: String): List<EanRow> {
        val eanRows = ArrayList<EanRow>()
        val map = mutableMapOf<String?, MutableList<ItemForEanRow>>()
        // Rows are grouped by EAN, then by notes, then by name.
        itemForEans.forEach {
            // The key uses the same precedence as unrelatedScans, so a scan and an item to verify
            // with equal keys share one EanRow. Rows with blank EAN and notes all group under
            // their name, even a null one.
            val key = when {
                !it.ean.isNullOrBlank() -> it.ean
                !it.notes.isNullOrBlank() -> it.notes
                else -> it.name
            }
            map.getOrPut(key) { mutableListOf() }.add(it)
        }

        val itemsToVerifyDao = ItemsToVerifyDao()
        // This is looked up once before the loop. If no record is found, only groups with accepted
        // quantity are kept.
        val itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid)
        itemsToVerifyDao.close()
        for (key in map.keys) {
            // The key always comes from the map, so the emptyList fallback only satisfies the
            // type.
            val eanRow = EanRow().apply { items = map[key] ?: emptyList() }
            // For example, with items hidden, a group whose scans total 0 accepted quantity is
            // dropped, while one totalling 1.5 is kept.
            if ((itemsToVerify?.itemsVisible == true) || eanRow.acceptedScannedQuantity > 0) {
                eanRows.add(eanRow)
            }
        }
        return eanRows
    }

    private fun unrelatedScans(itemsToVerifyGuid: String, scannedItemDao: ScannedItemDao): List<UnrelatedScans> {
        // Only the first scan per key creates an entry, so its code, lot and expiry represent the
        // group. The UnrelatedScans getters still re-query every scan for that key.
        val scans = mutableMapOf<String, UnrelatedScans>()

        val allScannedItemsWithountItemtoVerify = scannedItemDao.getAllScannedItemsWithountItemtoVerify(itemsToVerifyGuid)
        val itemDao = ItemDao()
        for (scannedItem in allScannedItemsWithountItemtoVerify) {
            val scannedCode = scannedItem.scannedCode
            var item: Item? = null
            // The item lookup runs for any non-null EAN, including a blank one.
            scannedItem.ean?.apply {
                item = itemDao.getByEan(this, itemsToVerifyGuid)
            }

            val ean = scannedItem.ean
            // Notes and name default to "" so the key is a non-null String, while ean stays
            // nullable.
            val notes = scannedItem.notes ?: ""
            val itemName = scannedItem.itemName ?: ""
            val key = when {
                !ean.isNullOrBlank() -> ean
                notes.isNotBlank() -> notes
                else -> itemName
            }

            if (scans[key] == null) {
                // The key doubles as the guid of the new entry.
                scans[key] = UnrelatedScans(key, itemsToVerifyGuid, scannedCode, ean, notes, itemName, scannedItem.lotNumber, scannedItem.expiryDate, item)
            }
        }
        itemDao.close()
        return scans.values.toList()
    }

    companion object {
        const val WHERE_CLAUSE = "whereClause"
        const val ITEM_NAME_CLAUSE = "name"
    }
}
