// Stand-in for gs1utils' GTIN (se.injoin.gs1utils), which Maven Central does not serve: format
// checks only (ASCII digits and length); the check digit is not verified.
package se.injoin.gs1utils

object GTIN {

    /** A GTIN-8, GTIN-12, GTIN-13 or GTIN-14; null, "" and GS1 element strings are not. */
    @JvmStatic
    fun isGTIN(code: String?): Boolean = isDigits(code, 8, 12, 13, 14)

    @JvmStatic
    fun isGTIN8(code: String?): Boolean = isDigits(code, 8)

    @JvmStatic
    fun isGTIN13(code: String?): Boolean = isDigits(code, 13)

    private fun isDigits(code: String?, vararg lengths: Int): Boolean =
        code != null && code.length in lengths && code.all { it in '0'..'9' }
}
