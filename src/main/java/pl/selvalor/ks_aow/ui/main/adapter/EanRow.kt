/*
 * Merges a list of ItemForEanRow entries into one display row. Assigning items recomputes the EAN,
 * names, notes, GUIDs, flags and summed quantities from that list. Text and GUID fields come from
 * the first item with a non-blank value. The error and warning flags are true when any item has
 * them set. The grouping key falls back to the notes when there is no EAN.
 */
package pl.selvalor.ks_aow.ui.main.adapter

import pl.selvalor.ks_aow.pojo.ItemToVerify

class EanRow {
    var ean: String? = null
    var name: String = ""
    var subname: String = ""
    var notes: String = ""
    var quantity: Float = 0.0f
    var acceptedScannedQuantity: Float = 0f
    var itemsToVerifyGuid: String = ""
    var itemToVerifyGuid: String = ""
    var isError = false
    var isWarning = false

    var items: List<ItemForEanRow> = listOf()
        set(items) {
            field = items
            setupEan()
            setupNames()
            setupNotes()
            setupItemsToVerifyGuid()
            setupItemToVerifyGuid()
            setupError()
            setupWarning()
            calculateQuantity()
        }

    fun getGroupingKey(): String {
        // Rows without an EAN are keyed by their notes: ean = null with notes = "A" gives "A",
        // while ean = "123" gives "123".
        return if (ean.isNullOrBlank()) notes else ean!!
    }

    fun getAllItemToVerifies(): List<ItemToVerify> {
        return items.mapNotNull { it.item }
    }

    fun setupEan() {
        // An empty list leaves the previous ean unchanged.
        if (items.isNotEmpty()) {
            ean = items.first().ean
        }
    }

    fun setupItemsToVerifyGuid() {
        // If no item has a non-blank GUID, the previous value is kept.
        items.firstOrNull { it.itemsToVerifyGuid.isNotBlank() }?.let {
            itemsToVerifyGuid = it.itemsToVerifyGuid
        }
    }

    fun setupItemToVerifyGuid() {
        items.firstOrNull { it.itemToVerifyGuid.isNotBlank() }?.let {
            itemToVerifyGuid = it.itemToVerifyGuid
        }
    }

    fun setupNames() {
        val namedItems = items.filter { it.name.isNotBlank() }
        if (namedItems.isNotEmpty()) {
            namedItems.first().let {
                name = it.name
                subname = it.subname
            }
        } else if (items.isNotEmpty()) {
            name = items.first().ean ?: ""
            subname = ""
        }
    }

    fun setupNotes() {
        val notesItems = items.filter { it.notes.isNotBlank() }
        notes = ""
        if (notesItems.isNotEmpty()) {
            notes = notesItems.first().notes
        }
    }

    fun setupError() {
        // The flag is reset first so that it ends up true only when some item is flagged.
        isError = false
        items.firstOrNull { it.isError }?.let {
            isError = it.isError
        }
    }

    fun setupWarning() {
        isWarning = false
        items.firstOrNull { it.isWarning }?.let {
            isWarning = it.isWarning
        }
    }

    /**
     * Both totals are summed over all items: quantities 2 and 3.5 give 5.5.
     */
    fun calculateQuantity() {
        quantity = 0.0f
        acceptedScannedQuantity = 0.0f
        for (itemForEanRow in items) {
            quantity += itemForEanRow.quantity
            acceptedScannedQuantity += itemForEanRow.acceptedScannedQuantity
        }
    }
}
