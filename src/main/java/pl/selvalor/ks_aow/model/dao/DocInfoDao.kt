/*
 * Creates DocInfoRealm rows from DocInfo values inside a write transaction that the caller
 * manages, keying each row by a fresh GUID.
 */
package pl.selvalor.ks_aow.model.dao

import io.realm.Realm
import io.realm.kotlin.createObject

import java.util.Date

import pl.selvalor.ks_aow.model.DocInfoRealm
import pl.selvalor.ks_aow.pojo.DocInfo

class DocInfoDao: Dao(){

    fun insertDocInfo(docInfo: DocInfo, realm: Realm): DocInfoRealm{
      return  insertDocInfo(docInfo, Date(), realm)
    }

    fun insertDocInfo(docInfo: DocInfo, createdAt: Date, realm: Realm): DocInfoRealm{
       // Copies the client and app fields. The returned object is managed, so it can be linked
       // from other objects in the same transaction.
       return realm.createObject<DocInfoRealm>(generateGuid()).apply {
           clientId = docInfo.clientId
           appSymbol = docInfo.appSymbol
           appName = docInfo.appName
           appVersion = docInfo.appVersion
           docVersion = docInfo.docVersion
        }
    }



}
