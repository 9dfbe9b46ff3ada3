/*
 * Lists the kinds that a scanned code can be classified as.
 */
package pl.selvalor.ks_aow.pojo

enum class ScannedCodeType {
    CODE, NOTES, WITHOUT_EAN
}
