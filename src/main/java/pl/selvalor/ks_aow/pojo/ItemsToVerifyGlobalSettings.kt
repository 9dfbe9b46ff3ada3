/*
 * A single process-wide mutable flag, shared by all callers, that defaults to true.
 */
package pl.selvalor.ks_aow.pojo

class ItemsToVerifyGlobalSettings {
    companion object {
        var itemsVisible: Boolean = true
    }
}
