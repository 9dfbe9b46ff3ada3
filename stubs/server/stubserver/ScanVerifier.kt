// Stands in for the vendor's verification server: matches the scans a device uploads against the
// items of their document, as the app's MatchedScanStoreHelper expects the results.
package stubserver

import java.util.UUID

private const val EPSILON = 0.0001f

/**
 * Matches uploaded scans against [document], counting the results already given for it
 * ([earlier], repeats allowed). Each result counts for the scans matched after it.
 */
class ScanVerifier(private val document: Document, earlier: List<MatchedScan>) {
    private val results = earlier.associateBy { it.matchedScanGuid }.values.toMutableList()
    private val items = document.items.orEmpty()

    /**
     * OK where the scan fits an item with quantity left, WARNING where it passes the quantity,
     * ERROR where nothing fits. A scan sent again (an upload whose answer the device missed) gets
     * its earlier result again.
     */
    fun match(scan: UploadedScan): MatchedScan {
        results.lastOrNull { it.scannedItemGuid == scan.scannedItemGuid }?.let { return it }
        val result = if (!scan.correctedMatchedScanGuid.isNullOrBlank() || !scan.correctedScannedItemGuid.isNullOrBlank())
            matchCorrection(scan) else matchScan(scan, "", null)
        results.add(result)
        return result
    }

    /**
     * A correction replaces the scan it names (by matched-scan guid, else by scanned-item guid):
     * accepted (OK/WARNING) it takes that scan out of the counts; rejected (ERROR) it changes
     * nothing. Its correctedMatchedScanGuid is the server's guid of the corrected scan.
     */
    private fun matchCorrection(scan: UploadedScan): MatchedScan {
        val target = scan.correctedMatchedScanGuid?.takeIf { it.isNotBlank() }?.let { guid -> results.lastOrNull { it.matchedScanGuid == guid } }
            ?: scan.correctedScannedItemGuid?.takeIf { it.isNotBlank() }?.let { guid -> results.lastOrNull { it.scannedItemGuid == guid } }
        val correctedGuid = target?.matchedScanGuid ?: scan.correctedMatchedScanGuid ?: scan.correctedScannedItemGuid ?: ""
        return when {
            document.correctionEnabled != true ->
                result(scan, correctedGuid, target?.itemToVerifyGuid, STATE_ERROR, "Korekty są wyłączone dla tego dokumentu.")
            target == null ->
                result(scan, correctedGuid, null, STATE_ERROR, "Nie znaleziono korygowanej pozycji.")
            target.matchedScanGuid in correctedGuids() ->
                result(scan, correctedGuid, target.itemToVerifyGuid, STATE_ERROR, "Pozycja została już skorygowana.")
            (scan.quantity ?: 0f) <= 0f ->
                result(scan, correctedGuid, target.itemToVerifyGuid, STATE_OK, "Korekta przyjęta: pozycja usunięta.")
            else -> matchScan(scan, correctedGuid, target.matchedScanGuid)
        }
    }

    /** Matches by product, then lot and expiry (where both sides give them), then quantity left. */
    private fun matchScan(scan: UploadedScan, correctedGuid: String, replacedGuid: String?): MatchedScan {
        val quantity = scan.quantity ?: 0f
        val code = scan.scannedCode?.trim()
        val ais = if (code.isNullOrEmpty() || isGtin(code)) emptyMap() else parseGs1(code)
        val lot = scan.lotNumber?.trim().takeUnless { it.isNullOrEmpty() } ?: ais["10"]
        val expiry = scan.expiryDate?.trim().takeUnless { it.isNullOrEmpty() } ?: ais["17"]

        val products = items.filter { fitsProduct(it, scan) }
        if (products.isEmpty()) return result(scan, correctedGuid, null, STATE_ERROR, "Towar nie występuje w dokumencie.")
        val byLot = if (lot == null) products else products.filter { it.lotNumber.isNullOrBlank() || it.lotNumber.trim().equals(lot, true) }
        if (byLot.isEmpty()) return result(scan, correctedGuid, null, STATE_ERROR, "Seria $lot nie występuje w dokumencie dla tego towaru.")
        val fitting = if (expiry == null) byLot else byLot.filter { it.expiryDate.isNullOrBlank() || sameDate(it.expiryDate, expiry) }
        if (fitting.isEmpty()) return result(scan, correctedGuid, null, STATE_ERROR, "Data ważności ${normalizeDate(expiry)} nie zgadza się z dokumentem.")

        val withRoom = fitting.firstOrNull { used(it, replacedGuid) + quantity <= (it.quantity ?: 0f) + EPSILON }
        val item = withRoom ?: fitting.maxByOrNull { (it.quantity ?: 0f) - used(it, replacedGuid) }!!
        val total = used(item, replacedGuid) + quantity
        return if (withRoom != null)
            result(scan, correctedGuid, item.itemToVerifyGuid, STATE_OK, "Zgodne z dokumentem: ${format(total)} z ${format(item.quantity ?: 0f)}.")
        else
            result(scan, correctedGuid, item.itemToVerifyGuid, STATE_WARNING, "Przekroczona ilość: zeskanowano ${format(total)}, w dokumencie ${format(item.quantity ?: 0f)}.")
    }

    /**
     * The scan names the item by its code's GTIN (the item's EAN or codes), a code, the item guid or BLOZ number;
     * for a line without EAN the app sends the line's itemToVerifyGuid as the item guid.
     */
    private fun fitsProduct(item: DocumentItem, scan: UploadedScan): Boolean {
        val gtin = gtinOfCode(scan.scannedCode)
        val code = scan.scannedCode?.trim()
        return (gtin != null && (normalizeGtin(item.ean) == gtin || item.codes.orEmpty().any { normalizeGtin(it) == gtin })) ||
            (!code.isNullOrEmpty() && item.codes.orEmpty().any { it.trim() == code }) ||
            (!scan.itemGuid.isNullOrBlank() && (scan.itemGuid == item.itemGuid || scan.itemGuid == item.itemToVerifyGuid)) ||
            (!scan.itemBlozNumber.isNullOrBlank() && scan.itemBlozNumber == item.blozNumber)
    }

    /** The quantity counted on the item: its scans not in ERROR and not corrected (nor [replacedGuid]). */
    private fun used(item: DocumentItem, replacedGuid: String?): Float {
        val corrected = correctedGuids()
        return results.filter { it.itemToVerifyGuid == item.itemToVerifyGuid && it.state != STATE_ERROR && it.matchedScanGuid !in corrected && it.matchedScanGuid != replacedGuid }
            .map { it.quantity }.sum()
    }

    private fun correctedGuids(): Set<String> =
        results.filter { it.correctedMatchedScanGuid.isNotBlank() && it.state != STATE_ERROR }.map { it.correctedMatchedScanGuid }.toSet()

    private fun result(scan: UploadedScan, correctedGuid: String, itemToVerifyGuid: String?, state: Int, info: String) =
        MatchedScan(correctedGuid, document.itemsToVerifyGuid ?: "", UUID.randomUUID().toString(), scan.scannedItemGuid ?: "",
            itemToVerifyGuid, state, info, scan.quantity ?: 0f)

    /** 2.0 as "2", 1.5 as "1.5". */
    private fun format(value: Float): String =
        if (value == Math.rint(value.toDouble()).toFloat()) value.toLong().toString() else value.toString()
}
