/*
 * Builds the string map of custom telemetry properties sent with events: the document's guid,
 * description and group id, the app version, device name, OS name and release, and a serial
 * number. Missing values become empty strings, so every key is always present.
 */
package pl.selvalor.ks_aow.service.helper

import android.os.Build

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.BuildConfig
import pl.selvalor.ks_aow.common.helper.DeviceHelper
import pl.selvalor.ks_aow.pojo.ItemsToVerify

class ApplicationInsightCustomValueHelper {

    public fun commonValues(document: ItemsToVerify?): MutableMap<String, String> {
        var runtimeMap = HashMap<String, String>()

        runtimeMap.put("Klient", "")
        runtimeMap.put("IdentyfikatorDokumentu", document?.guid ?: "")
        runtimeMap.put("RodzajDokumentu", document?.description ?: "")
        runtimeMap.put("WersjaAplikacji", BuildConfig.VERSION_NAME)
        runtimeMap.put("Urządzenie", DeviceHelper().deviceName)
        runtimeMap.put("SystemOperacyjny", "Android")
        runtimeMap.put("SystemOperacyjnyWersja", Build.VERSION.RELEASE)
        runtimeMap.put("IdGrupy", document?.aiGroupId ?: "")
        // The serial number comes from the shared observables on the application instance and is
        // empty if either the instance or its observables is null.
        runtimeMap.put("NumerSeryjny", AOWApplication.appInstance?.commonObservables?.serialNumber ?: "")

        return runtimeMap
    }
}
