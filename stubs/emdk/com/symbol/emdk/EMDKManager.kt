// Stand-in for Zebra EMDK's EMDKManager (com.symbol.emdk), which Maven Central does not serve: it
// stands for the EMDK service of a Zebra device, which opens at once and offers the PROFILE feature.
package com.symbol.emdk

import android.content.Context
import android.os.Handler

class EMDKManager private constructor() {

    enum class FEATURE_TYPE { PROFILE }

    interface EMDKListener {
        fun onOpened(emdkManager: EMDKManager?)
        fun onClosed()
    }

    /** The feature's manager; PROFILE gives a [ProfileManager]. */
    fun getInstance(type: FEATURE_TYPE): Any = when (type) {
        FEATURE_TYPE.PROFILE -> ProfileManager()
    }

    companion object {
        /**
         * Answers SUCCESS; onOpened follows later on the main thread, as the service connects
         * after this call returns. The service is never closed, so onClosed is never called.
         */
        @JvmStatic
        fun getEMDKManager(context: Context, listener: EMDKListener): EMDKResults {
            Handler(context.mainLooper).post { listener.onOpened(EMDKManager()) }
            return EMDKResults(EMDKResults.STATUS_CODE.SUCCESS)
        }
    }
}
