package pl.selvalor.ks_aow.common.helper

import org.junit.Assert.assertEquals
import org.junit.Test

/** The newer-version rule: major.minor as numbers against the installed 1.145. */
class VersionInfoHelperTest {

    @Test
    fun onlyAHigherMajorOrMinorIsNewer() {
        val helper = VersionInfoHelper()
        val newer = listOf("1.146", "1.1000", "2.0", "2.x").filter(helper::isNewerVersionAvailable)
        assertEquals(listOf("1.146", "1.1000", "2.0", "2.x"), newer)
        // 1.15 is minor 15; a third part does not count; missing or non-numeric parts are not newer.
        val notNewer = listOf("1.145", "1.145.9", "1.15", "0.999", "", "1", "x.146", "1.x", " 1.146")
        assertEquals(emptyList<String>(), notNewer.filter(helper::isNewerVersionAvailable))
    }
}
