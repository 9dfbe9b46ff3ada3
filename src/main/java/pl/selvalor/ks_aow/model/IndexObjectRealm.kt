/*
 * Realm model keyed by file name that stores a date string and an items-to-verify guid.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class IndexObjectRealm(
        @PrimaryKey var fileName: String? = null,
        var date: String? = null,
        var itemsToVerifyGuid: String? = null
) : RealmObject()
