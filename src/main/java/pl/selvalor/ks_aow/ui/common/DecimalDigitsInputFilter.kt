/*
 * Edit-text filter that accepts a change only if the whole text after the change matches the digit
 * pattern.
 */
package pl.selvalor.ks_aow.ui.common

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * Filter do edittekstów ograniczający liczbę cyfr przed i po separatorze dziesiętnym
 */
class DecimalDigitsInputFilter(digitsBeforeZero: Int, digitsAfterZero: Int) :
    InputFilter {
    var mPattern: Pattern = Pattern.compile(
        "[0-9]{0," + digitsBeforeZero + "}+((\\.|,)[0-9]{0," + digitsAfterZero + "})?||(\\.|,)?"
    )

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val target =
            StringBuilder(dest).insert(dstart, source, start, end)
                .toString()
        val matcher = mPattern.matcher(target)
        // Returning empty text rejects the insertion and null keeps it; e.g. with 3 digits before
        // and 2 after, "12,34" passes but "12,345" is rejected.
        return if (!matcher.matches()) "" else null
    }

}
