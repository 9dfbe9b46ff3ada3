// Stands in for the GS1 code reading of the vendor's verification and pack-verification servers:
// GTINs and GS1 element strings (DataMatrix: (01) GTIN, (10) lot, (17) expiry, (21) serial).
package stubserver

private const val GS = '\u001D'

/** True for digits only of a GTIN length (8, 12, 13 or 14), as the app treats a code as an EAN. */
fun isGtin(code: String): Boolean = code.length in setOf(8, 12, 13, 14) && code.all { it.isDigit() }

/** A GTIN padded to 14 digits, so "5909990000005" and "05909990000005" compare equal; other codes trimmed. */
fun normalizeGtin(code: String?): String? {
    val c = code?.trim() ?: return null
    if (c.isEmpty()) return null
    return if (isGtin(c)) c.padStart(14, '0') else c
}

/**
 * The application identifiers of a GS1 element string: FNC1 as GS (0x1D), an optional symbology
 * prefix ("]d2"), or the printed form with brackets "(01)...(21)...". Parsing stops at the first
 * part that is not an AI.
 */
fun parseGs1(raw: String): Map<String, String> {
    val code = raw.trim().replace(Regex("^\\][A-Za-z]\\d"), "")
    val result = LinkedHashMap<String, String>()
    if (code.startsWith("(")) {
        Regex("\\((\\d{2,4})\\)([^(]*)").findAll(code).forEach { result[it.groupValues[1]] = it.groupValues[2].trim(GS) }
        return result
    }
    var i = 0
    while (i < code.length) {
        if (code[i] == GS) { i++; continue }
        val prefix = code.substring(i, minOf(i + 2, code.length)).toIntOrNull() ?: break
        val aiLength = when {
            prefix <= 22 || prefix == 30 || prefix == 37 || prefix >= 90 -> 2
            prefix in 23..25 || prefix in 40..42 || prefix == 71 -> 3
            else -> 4
        }
        if (i + aiLength > code.length) break
        val ai = code.substring(i, i + aiLength)
        if (!ai.all { it.isDigit() }) break
        val start = i + aiLength
        // AIs of predefined length need no separator; the others end at GS or at the end.
        val fixed = when {
            prefix == 0 -> 18
            prefix in 1..3 -> 14
            prefix == 4 -> 16
            prefix in 11..19 -> 6
            prefix == 20 -> 2
            prefix in 31..36 -> 6
            prefix == 41 -> 13
            else -> null
        }
        val end = if (fixed != null) minOf(start + fixed, code.length)
                  else code.indexOf(GS, start).let { if (it < 0) code.length else it }
        result[ai] = code.substring(start, end)
        i = end
    }
    return result
}

/** The GTIN a scanned code names: the code itself when it is a GTIN, else its AI 01. */
fun gtinOfCode(code: String?): String? {
    val c = code?.trim() ?: return null
    if (c.isEmpty()) return null
    if (isGtin(c)) return normalizeGtin(c)
    return normalizeGtin(parseGs1(c)["01"])
}

/**
 * A date as yyyy-MM-dd from "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" or GS1's yyMMdd; else the trimmed
 * text. Day "00" (GS1: any day of the month) is kept, see [sameDate].
 */
fun normalizeDate(date: String?): String? {
    val d = date?.trim() ?: return null
    if (d.isEmpty()) return null
    Regex("^(\\d{4}-\\d{2}-\\d{2})").find(d)?.let { return it.groupValues[1] }
    if (d.length == 6 && d.all { it.isDigit() }) return "20${d.substring(0, 2)}-${d.substring(2, 4)}-${d.substring(4, 6)}"
    return d
}

/** Equal dates; a GS1 day "00" on either side compares year and month only. */
fun sameDate(a: String?, b: String?): Boolean {
    val x = normalizeDate(a) ?: return false
    val y = normalizeDate(b) ?: return false
    if (x == y) return true
    return x.length == 10 && y.length == 10 && (x.endsWith("-00") || y.endsWith("-00")) && x.take(7) == y.take(7)
}
