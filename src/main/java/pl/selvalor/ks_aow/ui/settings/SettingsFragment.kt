/*
 * Shows settings rows in a RecyclerView that a SettingListLoader fills in the background.
 * onViewCreated first builds the adapter over an empty row list and then starts the loader. When
 * loading finishes, the callbacks swap in the new rows and refresh the adapter. That order is
 * required, because onLoadFinished dereferences the adapter with a non-null assertion.
 */
package pl.selvalor.ks_aow.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.common.adapter.BaseRow
import pl.selvalor.ks_aow.ui.settings.adapter.SettingsListAdapter
import pl.selvalor.ks_aow.ui.settings.loader.SettingListLoader

class SettingsFragment : Fragment() {

    private var adapter: SettingsListAdapter? = null
    private var viewModel: SettingsViewModel? = null
    /**
     * Starts empty, so the list shows no rows until the first load finishes.
     */
    private var rows: ArrayList<BaseRow> = ArrayList()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment through ViewModelProviders, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUIComponents()
        startLoader()
    }

    private val mLoader =
            object : LoaderManager.LoaderCallbacks<ArrayList<BaseRow>> {

                override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<BaseRow>> {
                    // args is never null here, because startLoader always passes a Bundle, and an
                    // empty one when it is called without one.
                    return SettingListLoader(requireActivity(), args!!)
                }

                override fun onLoadFinished(
                        loader: Loader<ArrayList<BaseRow>>,
                        data: ArrayList<BaseRow>
                ) {
                    // The loaded list replaces the field, and the adapter is given the same
                    // reference.
                    rows = data
                    with(adapter!!) {
                        setRows(rows)
                        notifyDataSetChanged()
                    }
                }

                override fun onLoaderReset(loader: Loader<ArrayList<BaseRow>>) {
                }
            }

    private fun startLoader() {
        startLoader(null)
    }

    private fun startLoader(bundle: Bundle?) {
        // Destroying loader 2 first throws away any loader left from an earlier view. getLoader
        // then returns null, so each call creates a new SettingListLoader and forceLoad starts it
        // at once.
        val args = bundle ?: Bundle()
        val loaderID = 2
        loaderManager.destroyLoader(loaderID)
        if (loaderManager.getLoader<Any>(loaderID) == null) {
            loaderManager.initLoader(loaderID, args, mLoader).forceLoad()
        }
    }

    fun initUIComponents() {

        adapter = SettingsListAdapter(requireActivity(), rows)
        val llm = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // view is non-null only after onCreateView has returned, which is true when this runs from
        // onViewCreated.
        view!!.findViewById<RecyclerView>(R.id.recycleView).layoutManager = llm
        view!!.findViewById<RecyclerView>(R.id.recycleView)
                .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        view!!.findViewById<RecyclerView>(R.id.recycleView).adapter = adapter
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
