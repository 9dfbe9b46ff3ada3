package pl.selvalor.ks_aow.common.helper

/**
 * Reads a GS1 element string as scanned from a DataMatrix: pairs of an application identifier and
 * its data, e.g. "0105901234123457" "17251231" "10ABC123" GS "21SN000123". AIs 01 and 17 (and the
 * other dates, 11 and 15) have fixed lengths; any other field ends at the group separator
 * (FNC1, char 29) or at the end of the code. A leading symbology identifier "]d2" or FNC1 is
 * skipped. An unknown AI is taken as a 2-digit one of variable length and skipped.
 */
class Gs1DataMatrixParser {

    fun parse(code: String): Gs1DataMatrixObject {
        val fields = HashMap<String, String>()
        var rest = code.removePrefix("]d2").trimStart(GS)
        while (rest.length > 2) {
            val ai = rest.substring(0, 2)
            val end = FIXED_LENGTHS[ai]?.let { minOf(2 + it, rest.length) }
                ?: rest.indexOf(GS).let { if (it < 0) rest.length else it }
            fields[ai] = rest.substring(2, end)
            rest = rest.substring(end).trimStart(GS)
        }
        return Gs1DataMatrixObject(fields["01"] ?: "", fields["10"] ?: "", fields["17"] ?: "", fields["21"] ?: "")
    }

    companion object {
        private const val GS = '\u001D'
        private val FIXED_LENGTHS = mapOf("01" to 14, "11" to 6, "15" to 6, "17" to 6)
    }
}
