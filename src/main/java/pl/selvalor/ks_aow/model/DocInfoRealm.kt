/*
 * Realm model keyed by guid that holds document metadata: a client id and the application's
 * symbol, name and versions.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class DocInfoRealm(
    @PrimaryKey var guid: String? = null,
    var clientId: String? = null,
    var appSymbol: String? = null,
    var appName: String? = null,
    var appVersion: String? = null,
    var docVersion: String? = null
) : RealmObject()
