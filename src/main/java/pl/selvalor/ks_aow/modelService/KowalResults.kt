package pl.selvalor.ks_aow.modelService

import pl.selvalor.ks_aow.pojo.ScannedItem

/**
 * A Kowal answer with the scanned item it belongs to. response is null when the server could not
 * be asked.
 */
data class KowalResults(val response: KowalResponse?, val scannedItem: ScannedItem)
