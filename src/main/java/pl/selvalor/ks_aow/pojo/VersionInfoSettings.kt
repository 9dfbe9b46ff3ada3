/*
 * Holds one process-wide mutable LocalDate, null until some caller assigns it.
 */
package pl.selvalor.ks_aow.pojo

import java.time.LocalDate

class VersionInfoSettings {

    companion object {
        var nextDayToRemindNewerVersionExists: LocalDate? = null
    }
}
