package pl.selvalor.ks_aow.pojo

/**
 * Who issued a document: the client (its id goes with every request about the document) and the
 * application and version of the document format.
 */
class DocInfo {
    var clientId: String? = null
    var appSymbol: String? = null
    var appName: String? = null
    var appVersion: String? = null
    var docVersion: String? = null
}
