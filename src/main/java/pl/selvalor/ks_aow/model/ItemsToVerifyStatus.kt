/*
 * Verification list status, stored by ordinal: Undone is 0, Done is 1.
 */
package pl.selvalor.ks_aow.model

enum class ItemsToVerifyStatus {
    Undone,
    Done
}
