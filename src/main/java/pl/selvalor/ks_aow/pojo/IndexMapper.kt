/*
 * Builds IndexObject values from JSON or Realm index records; the list overload maps each Realm
 * record in turn and keeps the input order.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.IndexObjectRealm
import pl.selvalor.ks_aow.service.model.IndexJson

class IndexMapper {

    /**
     * Only date and fileName are copied here; itemsToVerifyGuid is set only by the Realm mapping.
     */
    fun fromJson(indexJson: IndexJson): IndexObject {
        val index = IndexObject()

        index.date = indexJson.date
        index.fileName = indexJson.fileName

        return index
    }

    fun fromRealm(indexRealm: IndexObjectRealm): IndexObject {
        val index = IndexObject()

        index.date = indexRealm.date
        index.fileName = indexRealm.fileName
        index.itemsToVerifyGuid = indexRealm.itemsToVerifyGuid

        return index
    }

    fun fromRealm(indexRealms: List<IndexObjectRealm>): List<IndexObject> {
        val indexes = ArrayList<IndexObject>()
        indexRealms.forEach { indexes.add(fromRealm(it)) }
        return indexes
    }

}
