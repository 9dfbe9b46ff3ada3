/*
 * Realm model keyed by guid that stores an indexed code string linked to one ItemToVerifyRealm.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class CodeRealm(@PrimaryKey var guid: String? = null,
                @Index
                var code: String? = null,
                var itemToVerify: ItemToVerifyRealm? = null
) : RealmObject()
