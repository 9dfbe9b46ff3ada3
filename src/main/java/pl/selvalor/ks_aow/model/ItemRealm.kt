/*
 * Realm model of an item keyed by guid, with identifiers, descriptive fields, a creation Date and
 * an items-to-verify guid held as a plain string.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Every parameter defaults to null, so Kotlin generates the no-argument constructor Realm needs.
 */
open class ItemRealm(
    @PrimaryKey var guid: String? = null,
    var blozNumber: String? = null,
    var dose: String? = null,
    var ean: String? = null,
    var form: String? = null,
    var itemPackage: String? = null,
    var name: String? = null,
    var createdAt: Date? = null,
    var code: String? = null,
    var itemsToVerifyGuid: String?=null
) : RealmObject()
