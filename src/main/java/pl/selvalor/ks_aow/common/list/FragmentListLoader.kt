/*
 * Base for loaders that build an ArrayList in the background. Stopping cancels the running load,
 * and resetting also drops the cached mList.
 */
package pl.selvalor.ks_aow.common.list

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

abstract class FragmentListLoader<T>(context: Context) : AsyncTaskLoader<ArrayList<T>>(context) {

    protected var mList: ArrayList<T>? = null

    override fun onReset() {
        onStopLoading()

        if (mList != null) {
            mList = null
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    abstract override fun loadInBackground(): ArrayList<T>?
}
