/*
 * Pairs a scanned code string with where it came from and its kind.
 */
package pl.selvalor.ks_aow.pojo

class ScannedCode(
        var source: ScannedCodeSource,
        var code: String,
        var type: ScannedCodeType
)
