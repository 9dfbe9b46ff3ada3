package pl.selvalor.ks_aow.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * A LiveData that passes on only the values set on this one after the call, not the value it
 * holds now. Call it on the main thread. The source is observed for good, so use it on LiveData
 * that lives as long as the app.
 */
fun <T> LiveData<T>.toFreshLiveData(): LiveData<T> {
    val fresh = MutableLiveData<T>()
    var attached = false
    // observeForever hands the value held now to the new observer at once, before returning.
    observeForever { if (attached) fresh.value = it }
    attached = true
    return fresh
}
