/*
 * Contract for Realm models that expose a mutable, nullable guid.
 */
package pl.selvalor.ks_aow.model

interface BaseRealm {
    var guid: String?
}
