package pl.selvalor.ks_aow.common.helper

import android.text.TextUtils
import java.util.Locale

object TextHelper {

    fun getLineSeparator(): String = System.getProperty("line.separator")

    /**
     * Concatenates list of strings using ", " as separator
     */
    fun concatStrings(vararg strList: String): String {
        var resultStr = ""

        for (str in strList) {
            // An empty result is replaced rather than joined, so leading empty items vanish: ("",
            // "a", "b") gives "a, b", but ("a", "", "b") gives "a, , b".
            resultStr = if (!TextUtils.isEmpty(resultStr))
                "$resultStr, $str";
            else
                "$str";
        }

        return resultStr
    }

    /**
     * Concatenates list of strings with given separator
     */
    fun concatStringsWithSeparator(separator: String, vararg strList: String): String {
        var resultStr = ""

        for (str in strList) {
            // Same rule as concatStrings: leading empty items are dropped, and later empty ones
            // still add a separator.
            resultStr = if (!TextUtils.isEmpty(resultStr))
                resultStr + separator + str;
            else
                resultStr + str;
        }

        return resultStr
    }

    /**
     * Concatenates list of strings with given separator
     * pomowo nie dodaje pustych ciągów
     */
    fun concatNotEmptyStringsWithSeparator(separator: String,
                                           vararg strList: String): String {
        var resultStr = ""

        for (str in strList) {
            if (!TextUtils.isEmpty(str))
                resultStr = if (!TextUtils.isEmpty(resultStr))
                    resultStr + separator + str;
                else
                    resultStr + str;
        }

        return resultStr
    }


    /**
     * A null txt matches only a null entry. With no entries the result is false.
     */
    fun checkEqualsAny(txt: String?, vararg strToCheck: String?): Boolean {
        for (str in strToCheck) {
            if (txt != null){ // tekst jest not null
                if(txt == str) return true
            }else {// tekst jest null
                if(str == null) return true
            }
        }

        return false
    }

    /**
     * Spliting not null String by specified separator with specified allowEmpty flag
     */

    @JvmOverloads
    fun split(strToSplit: String, splitBy: String?,
              allowEmpty: Boolean = true): Array<String> {
        if (TextUtils.isEmpty(strToSplit))
            return arrayOf();
        if (TextUtils.isEmpty(splitBy))
            return arrayOf(strToSplit);

        val result = ArrayList<String>();

        var start: String = strToSplit;
        var index = start.indexOf(splitBy!!);
        while (index >= 0) {
            index++;

            // index has already been advanced by one, so the part stops just before the separator:
            // "a,,b" split by "," gives "a", "", "b", or "a", "b" when allowEmpty is false.
            val part = start.substring(0, index -1);
            if (allowEmpty || !TextUtils.isEmpty(part))
                result.add(part);

            start = start.substring(index - 1 + splitBy.length);
            index = start.indexOf(splitBy);
        }

        // A trailing empty piece is never added, even with allowEmpty: "a," gives just "a".
        if (!TextUtils.isEmpty(start))
            result.add(start);

        return result.toTypedArray();
    }

    /**
     * Returns concatenated params as string with specified separator in between.
     */

    fun concatStrings(separator: String?, allowEmpty: Boolean, vararg strArr: String)
            = concatFormattedStrings(separator, null, allowEmpty, *strArr);

    /**
     * Returns concatenated params as string with specified separator in between.
     * Allow empty flag is set to true due to parameters
     */

    fun concatFormattedStrings(separator: String?, format: String?, vararg strArr: String)
            = concatFormattedStrings(separator, format, true, *strArr);

    /**
     * Returns concatenated params as string with specified separator in between.
     */

    fun concatFormattedStrings(separator: String?, format: String?,
                               allowEmpty: Boolean,
                               vararg strArr: String): String {

        val result = StringBuilder();

        strArr.forEach {
            if (allowEmpty || !TextUtils.isEmpty(it)) {
                // The separator is added only after something has been written, so leading empty
                // items add nothing even with allowEmpty.
                if (result.length > 0)
                    result.append(separator);

                if (format != null)
                    // Each item is formatted on its own with the default locale: format "[%s]" on
                    // "a", "b" with ", " gives "[a], [b]".
                    result.append(String.format(Locale.getDefault(), format, it));
                else
                    result.append(it);
            }
        }

        return result.toString();
    }

    /**
     *  Return string with replaced null value, using specified default value for null
     */

    @JvmOverloads
    fun notNull(str: String?, nullValue: String? = ""): String {
        // Throws when both str and nullValue are null.
        return str ?: nullValue!!;
    }

    /**
     * Returns formatted string if value is not empty or empty string otherwise
     */

    fun notNullStringFormat(format: String?, value: String?)
            = if (!TextUtils.isEmpty(value) && format != null) format.format(value) else "";

    /**
     * Exclude white characters from start end from end of not-null string
     */

    fun trimNotNull(str: String?): String {
        val checkedStr: CharSequence = notNull(str);

        var start = 0;
        var end = checkedStr.lastIndex;
        var trimStart = true;

        while (start <= end) {
            val index = if (trimStart) start else end;
            // Every character up to and including the space counts as whitespace, control
            // characters too.
            val match = checkedStr[index] <= ' ';
            if (trimStart) {
                if (match)
                    start++
                else
                    trimStart = false;
            } else {
                if (match)
                    end--
                else
                    break;
            }
        }

        // When everything is trimmed, start is end + 1 and the result is empty.
        return checkedStr.subSequence(start, end + 1).toString();
    }
}
