/*
 * Checks that ResultValue has value equality with a matching hash, and how TextHelper.split treats
 * adjacent separators.
 */
package pl.selvalor.ks_aow.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.selvalor.ks_aow.common.helper.TextHelper

class ResultValueAndSplitTest {

    @Test
    fun resultValuesHoldingEqualValuesAreEqualAndFoundInSets() {
        val result = ResultValue<String?>("abc")
        assertEquals(result, result)
        assertTrue(ResultValue<String?>("abc") in hashSetOf(result))
    }

    @Test
    fun splitSkipsTheWholeSeparator() {
        // Each "::" is consumed whole, so two in a row leave one empty piece, and false as the
        // third argument drops it.
        assertEquals(listOf("a", "", "b"), TextHelper.split("a::::b", "::").toList())
        assertEquals(listOf("a", "b"), TextHelper.split("a::::b", "::", false).toList())
    }
}
