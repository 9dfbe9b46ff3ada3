// Stand-in for se.injoin.gs1utils.GTIN (gs1utils), which the registry does not serve.
package se.injoin.gs1utils

/**
 * Format checks of GTIN codes: digits only, of the GTIN's length. The check digit is not verified.
 */
object GTIN {
    private fun isDigits(code: String?, vararg lengths: Int) = code != null && code.length in lengths && code.all { it in '0'..'9' }

    fun isGTIN(code: String?) = isDigits(code, 8, 12, 13, 14)

    fun isGTIN8(code: String?) = isDigits(code, 8)

    fun isGTIN13(code: String?) = isDigits(code, 13)
}
