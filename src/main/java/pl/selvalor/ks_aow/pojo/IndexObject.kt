package pl.selvalor.ks_aow.pojo

/**
 * One file of matched scans on the server, by name and date. Once downloaded it is stored with the
 * guid of its document, so it is not fetched again.
 */
class IndexObject {
    var fileName: String? = null
    var date: String? = null
    var itemsToVerifyGuid: String? = null
}
