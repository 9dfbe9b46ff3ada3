/*
 * Launches the app's screens for a result. The details screen receives the scanned code and item
 * identifiers as intent extras, while settings and changelog start with no extras. Each call
 * passes a request code from ActivityRequestCode, so the caller's onActivityResult can tell the
 * replies apart.
 */
package pl.selvalor.ks_aow.ui.common

import android.app.Activity
import android.content.Intent
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.ui.details.ItemToVerifyDetailsActivity
import pl.selvalor.ks_aow.ui.settings.SettingsActivity

class AOWActivityManager {

    fun showItemDetailsActivity(
        activity: Activity,
        code: ScannedCode,
        name: String,
        itemsToVerifyGuid: String,
        itemToVerifyGuid: String,
        isCameraScannerVisible: Boolean,
        isEditModeEnabled: Boolean
    ) {
        val detailsIntent =
            Intent(activity, ItemToVerifyDetailsActivity::class.java).apply {
                putExtra("code", code.code)
                // Enums travel as ordinals, so the receiver must rebuild them by index, and
                // reordering the enum constants changes what a sent value means.
                putExtra("codeType", code.type.ordinal)
                putExtra("itemName", name)
                putExtra("itemsToVerifyGuid", itemsToVerifyGuid)
                putExtra("itemToVerifyGuid", itemToVerifyGuid)
                putExtra("isCameraScannerVisible", isCameraScannerVisible)
                putExtra("isEditModeEnable", isEditModeEnabled)
                putExtra("sorceCode", code.source.ordinal)
            }
        activity.startActivityForResult(
            detailsIntent,
            ActivityRequestCode.ITEM_TO_VERIFY_DETAILS_ACTIVITY
        )
    }

    fun showSettingsActivity(activity: Activity) {
        val intent = Intent(activity, SettingsActivity::class.java)
        activity.startActivityForResult(intent, ActivityRequestCode.SETTINGS_ACTIVITY)
    }

    fun showChangelogActivity(activity: Activity) {
        // Started by an implicit action string rather than a class, so it resolves only if some
        // activity declares that action.
        val intent = Intent("pl.selvalor.ks_aow.CHANGELOG")
        activity.startActivityForResult(intent, ActivityRequestCode.CHANGELOG_ACTIVITY)
    }
}
