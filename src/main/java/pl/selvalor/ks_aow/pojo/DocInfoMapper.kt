/*
 * Converts both the stored Realm record and the parsed JSON record of document metadata into the
 * same DocInfo shape by copying the same five fields, so callers can treat either source alike.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.DocInfoRealm
import pl.selvalor.ks_aow.service.model.DocInfoJson

class DocInfoMapper {

    fun fromRealm(docInfoRealm: DocInfoRealm): DocInfo {
        // A new DocInfo is built on each call and the source object is only read.
        val docInfo = DocInfo()

        docInfo.clientId = docInfoRealm.clientId
        docInfo.appSymbol = docInfoRealm.appSymbol
        docInfo.appName = docInfoRealm.appName
        docInfo.appVersion = docInfoRealm.appVersion
        docInfo.docVersion = docInfoRealm.docVersion

        return docInfo
    }

    fun fromJson(docInfoJson: DocInfoJson): DocInfo {
        val docInfo = DocInfo()

        docInfo.clientId = docInfoJson.clientId
        docInfo.appSymbol = docInfoJson.appSymbol
        docInfo.appName = docInfoJson.appName
        docInfo.appVersion = docInfoJson.appVersion
        docInfo.docVersion = docInfoJson.docVersion

        return docInfo
    }

}
