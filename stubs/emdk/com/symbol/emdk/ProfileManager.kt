// Stand-in for Zebra EMDK's ProfileManager (com.symbol.emdk): applying a profile from
// EMDKConfig.xml, which on this stand-in device always succeeds.
package com.symbol.emdk

class ProfileManager internal constructor() {

    enum class PROFILE_FLAG { SET }

    fun processProfile(profileName: String, profileFlag: PROFILE_FLAG, profileConfig: ProfileConfig): EMDKResults =
        EMDKResults(EMDKResults.STATUS_CODE.SUCCESS)
}
