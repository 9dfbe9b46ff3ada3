package pl.selvalor.ks_aow

import android.app.Activity
import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration
import pl.selvalor.ks_aow.common.CommonVariables
import pl.selvalor.ks_aow.common.helper.ItemsApiHelper
import pl.selvalor.ks_aow.common.helper.KowalApiHelper
import pl.selvalor.ks_aow.common.helper.SerialNumberHelper
import pl.selvalor.ks_aow.common.tracker.ActivityTracker
import pl.selvalor.ks_aow.common.tracker.ApplicationLifecycleTracker
import pl.selvalor.ks_aow.model.migration.RealmMigrations
import pl.selvalor.ks_aow.service.ApplicationInsightApi
import java.lang.ref.WeakReference

/**
 * The application: sets up the database and holds the app-wide helpers and values.
 */
class AOWApplication : Application() {

    val commonObservables = CommonVariables()
    val activityTracker = ActivityTracker()
    val serialNumberHelper = SerialNumberHelper()
    val kowalApiHelper = KowalApiHelper(commonObservables)
    val itemsApiHelper = ItemsApiHelper(commonObservables)
    val applicationInsightApi = ApplicationInsightApi()

    /**
     * The activity started last (CommonActivity.onStart), held weakly so a finished one can go.
     */
    private var lastStartedActivity = WeakReference<Activity>(null)

    override fun onCreate() {
        super.onCreate()
        appInstance = this
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name(REALM_FILE_NAME)
                .schemaVersion(14)
                .migration(RealmMigrations())
                .build()
        )
        registerActivityLifecycleCallbacks(ApplicationLifecycleTracker())
    }

    fun currentActivity(): Activity? = lastStartedActivity.get()

    fun setCurrentActivity(activity: Activity) {
        lastStartedActivity = WeakReference(activity)
    }

    companion object {
        /**
         * Name of the database file in the app's files folder.
         */
        const val REALM_FILE_NAME = "ks_aow.realm"

        /**
         * Set in onCreate. Callers read it both as a property and by a getter call, so the getter
         * is written out and the property's own getter gets another JVM name.
         */
        @get:JvmName("appInstanceValue")
        var appInstance: AOWApplication? = null
            private set

        fun getAppInstance(): AOWApplication? = appInstance
    }
}
