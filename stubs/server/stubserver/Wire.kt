// Stands in for the vendor's document, verification, item-dictionary, pack-verification ("Kowal"),
// version, device-authorisation and telemetry servers: the JSON shapes they read and write, with the
// keys the app's service/model classes and its Retrofit calls use.
package stubserver

/** A document as stored in documents/<guid>.json; only the fields the verification reads. */
data class Document(
    val itemsToVerifyGuid: String?,
    val correctionEnabled: Boolean?,
    val items: List<DocumentItem>?
)

/** One line of a document (the app's ItemToVerifyJson). */
data class DocumentItem(
    val itemToVerifyGuid: String?,
    val itemGuid: String?,
    val blozNumber: String?,
    val codes: List<String>?,
    val name: String?,
    val expiryDate: String?,
    val lotNumber: String?,
    val quantity: Float?,
    val ean: String?
)

/** One uploaded scan (the app's ScannedItemJson). */
data class UploadedScan(
    val correctedMatchedScanGuid: String?,
    val correctedScannedItemGuid: String?,
    val expiryDate: String?,
    val itemBlozNumber: String?,
    val itemGuid: String?,
    val lotNumber: String?,
    val quantity: Float?,
    val scannedCode: String?,
    val scannedItemGuid: String?
)

/**
 * The verification result of one scan (the app's MatchedScanJson). state: 0 OK, 1 ERROR, 2 WARNING.
 * itemToVerifyGuid is null when nothing in the document fits, so the app shows the scan apart.
 */
data class MatchedScan(
    val correctedMatchedScanGuid: String,
    val itemsToVerifyGuid: String,
    val matchedScanGuid: String,
    val scannedItemGuid: String,
    val itemToVerifyGuid: String?,
    val state: Int,
    val info: String,
    val quantity: Float
)

/** One entry of a document's matched-scans index (the app's IndexJson). */
data class IndexEntry(val date: String, val fileName: String)

/** One pack of packs.json; status ACTIVE or another one (WITHDRAWN, ...) with its reason. */
data class Pack(
    val gtin: String?,
    val serialNumber: String?,
    val lotNumber: String?,
    val expiryDate: String?,
    val status: String?,
    val reason: String?
)

/** The pack-verification answer (the app's KowalResponse). */
data class KowalResponse(val result: Boolean, val message: String)

const val STATE_OK = 0
const val STATE_ERROR = 1
const val STATE_WARNING = 2
