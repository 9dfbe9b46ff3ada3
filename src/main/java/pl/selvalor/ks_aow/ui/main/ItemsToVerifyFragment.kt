/*
 * Shows the rows of the current verification document and passes every scanned code into the
 * activity-scoped view model. Codes come from three places: an EditText filled by a hardware
 * scanner (debounced, then handed to ScannerTextConsumer), the ZXing camera view through
 * handleResult, and the notes dialog opened by the add button. LiveData in the view model (mode,
 * open response, upload, download progress and result, scanned code) drives the screen, mostly by
 * calling startLoader. startLoader restarts loader 1 with the selected rows and document guid, and
 * onLoadFinished pushes the resulting EanRow list into the adapter. The camera starts only after
 * launchActivity has confirmed permissions, and it is stopped on pause, stop and destroy.
 */
package pl.selvalor.ks_aow.ui.main

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.github.ybq.android.spinkit.SpinKitView
import com.google.zxing.Result
import com.jakewharton.rxbinding4.widget.textChanges
import com.rey.material.widget.FloatingActionButton
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.main_fragment.*
import me.dm7.barcodescanner.zxing.ZXingScannerView
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.AOWDialog
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.common.helper.PreferencesHelper
import pl.selvalor.ks_aow.pojo.Item
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedCodeSource
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.ui.common.AOWActivityManager
import pl.selvalor.ks_aow.ui.common.ActivityRequestCode
import pl.selvalor.ks_aow.ui.common.CommonFragment
import pl.selvalor.ks_aow.ui.common.listeners.DraggingDirectionScrollListener
import pl.selvalor.ks_aow.ui.common.setSafeOnClickListener
import pl.selvalor.ks_aow.ui.main.adapter.EanRow
import pl.selvalor.ks_aow.ui.main.adapter.ItemToVerifyListAdapter
import pl.selvalor.ks_aow.ui.main.loader.ItemsListLoader

/**
 * Implements ZXingScannerView.ResultHandler so the camera view delivers decoded codes to
 * handleResult. startScanner registers this fragment as the handler and stopScanner clears it
 * again.
 */
class ItemsToVerifyFragment : CommonFragment(), ZXingScannerView.ResultHandler {

    /**
     * Request code that launchActivity passes to requestPermissions when asking for camera and
     * storage access.
     */
    private val ZBAR_CAMERA_PERMISSION = 1
    var progressDialog: AOWDialog? = null
    var dialog: Dialog? = null
    /**
     * Sent to every loader run as an array under the SelectedRows key.
     */
    private val selectedRows: MutableSet<String> = mutableSetOf()
    private var preference: PreferencesHelper? = null
    private var toVerifyListAdapter: ItemToVerifyListAdapter? = null

    /**
     * Assigned in initListView. scrollToRowForGroupingKey uses it, so that method must not run
     * before onViewCreated has finished.
     */
    lateinit var layoutManager: LinearLayoutManager
    /**
     * One-shot scroll target. onActivityResult sets it, and onLoadFinished consumes and clears it,
     * so the scroll happens against the freshly loaded rows.
     */
    var scrollToGroupingKey: String? = null

    /**
     * Replaced by each loader result. scrollToRowForGroupingKey searches this list, so it matches
     * what the adapter shows.
     */
    private var rows: ArrayList<EanRow> = arrayListOf()

    /**
     * Application-wide LiveData. It is null when the application instance or its observables are
     * missing, and then no observer is attached to it.
     */
    val itemResponse: MutableLiveData<Item>? =
            AOWApplication.appInstance?.commonObservables?.itemsResponse

    private var isStartScanner = false

    /**
     * Obtained from the activity's ViewModel store, so other fragments of the same activity share
     * its document guid, mode and scan state.
     */
    lateinit var viewModel: ItemsToVerifyViewModel

    companion object {
        fun newInstance() = ItemsToVerifyFragment()
        /**
         * These values serve both as the menu item ids in addItemToMenu and as the keys matched in
         * onOptionsItemSelected, so they must stay distinct from any other item ids in that menu.
         */
        const val REFRESH_ACTION = 0
        const val DELETE_ACTION = 1
        const val SETTINGS_ACTION = 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.main_fragment, container, false)
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(requireActivity()).get(ItemsToVerifyViewModel::class.java)
        viewModel.title = "fragment"

        preference = PreferencesHelper(requireContext().applicationContext)

        // Both calls depend on viewModel being set first: the adapter reads itemsToVerify,
        // startLoader reads itemsToVerifyGuid, and setupScanner reads isScanningByCameraEnabled.
        initUiComponents()
        setupScanner()

        // Any new Item on the shared LiveData reloads the list, while this view exists.
        itemResponse?.observe(viewLifecycleOwner, Observer { _ ->
            startLoader()
        })

        // The input field is hidden on Android 10 and above and shown below that. Either way, its
        // text changes still feed the same scanner pipeline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            view.findViewById<EditText>(R.id.scannerEditText).visibility = View.INVISIBLE
        else
            view.findViewById<EditText>(R.id.scannerEditText).visibility = View.VISIBLE
        // Keystroke bursts from a hardware scanner merge into one emission after 120 ms with no
        // further change. For example, 13 digits typed within 50 ms produce a single value. Blank
        // text is dropped, and results return to the main thread before the consumer touches the
        // UI.
        view.findViewById<EditText>(R.id.scannerEditText).textChanges()
                .debounce(120L, TimeUnit.MILLISECONDS)
                .filter(NonBlankTextFilter())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ScannerTextConsumer(this))

        view.findViewById<EditText>(R.id.scannerEditText).requestFocus()

        // Captured by the observer below. Because it starts at ChooseDocument, a first emission of
        // that same mode does not reload the list, while every real mode change does. The menu is
        // rebuilt on every emission.
        var viewMode: ItemsToVerifyModeView = ItemsToVerifyModeView.ChooseDocument
        viewModel.modView.observe(viewLifecycleOwner, Observer { item ->
            resetMenuSequenceId()
            requireActivity().invalidateOptionsMenu()
            if (viewMode != item)
                startLoader()
            viewMode = item
        })
        val preferencesHelper = PreferencesHelper(requireContext().applicationContext)
        viewModel.scannedCode.observe(viewLifecycleOwner, ScannedCodeObserver(this, preferencesHelper))
        // On an error the dialog is shown and nothing else happens. On success the document is
        // reported as opened, the list reloads and matched scans are downloaded. The spinner is
        // hidden in both cases.
        viewModel.response.observe(viewLifecycleOwner, Observer { response ->
            val errorDescription = response.errorDescription
            if (!errorDescription.isNullOrEmpty()) {
                DialogHelper().showErrorDialog("Błąd pobierania danych", errorDescription, requireActivity())
            } else {
                viewModel.reportDocumentOpenning()
                viewModel.notifyApplicationAboutOppeningDocument()
                refreshScanIcon()
                startLoader()
                downloadMatchedScans()
            }
            view.findViewById<SpinKitView>(R.id.progressView).visibility = View.GONE
        })
        viewModel.responseUpload.observe(viewLifecycleOwner, ResponseObserver(this))
        viewModel.progressDownload.observe(viewLifecycleOwner, ProgressObserver(this))
        viewModel.responseDownload.observe(viewLifecycleOwner, DownloadObserver(this))

        // On non-Zebra devices each click toggles camera scanning. If the camera preference is
        // off, the toggle is undone at once. On other devices the first click disables the button.
        view.findViewById<FloatingActionButton>(R.id.useCameraButton).setSafeOnClickListener {
            if (NonZebraDeviceSettings.isNonZebra) {
                view.findViewById<FloatingActionButton>(R.id.useCameraButton).isEnabled = true
                view.findViewById<FloatingActionButton>(R.id.useCameraButton).isClickable = true
                if (viewModel.isScanningByCameraEnabled) {
                    viewModel.isScanningByCameraEnabled = false
                    stopScanner()
                    setScannerVisibility(View.GONE)
                } else {
                    viewModel.isScanningByCameraEnabled = true
                    setScannerVisibility(View.VISIBLE)
                    launchActivity()
                }
                if (!preferencesHelper.isCameraScanningEnabled()) {
                    viewModel.isScanningByCameraEnabled = false
                    stopScanner()
                    setScannerVisibility(View.GONE)
                }
                DialogHelper.progressDialog("Loading", requireContext())
            } else {
                view.findViewById<FloatingActionButton>(R.id.useCameraButton).isEnabled = false
                view.findViewById<FloatingActionButton>(R.id.useCameraButton).isClickable = false
            }
        }
        view.findViewById<FloatingActionButton>(R.id.addScannedItemButton).setSafeOnClickListener(NotesDialogOpener(this))

        // Flash is toggled only while the camera view is present and visible.
        view.findViewById<Button>(R.id.flashButton).setSafeOnClickListener {
            val scanner = view.findViewById<ZXingScannerView>(R.id.scanner)
            if(scanner != null && scanner.visibility == View.VISIBLE){
                scanner.flash = !scanner.flash
            }
        }
    }

    override fun onStart() {
        super.onStart()
        view?.findViewById<EditText>(R.id.scannerEditText)?.requestFocus()
    }

    /**
     * Re-applies the camera preference, because it may have changed in the settings screen. If
     * camera mode is still on, the camera relaunches after 300 ms. Time tracking starts here and
     * stops in onPause.
     */
    override fun onResume() {
        super.onResume()
        val preference = PreferencesHelper(requireContext().applicationContext)
        if (!preference.isCameraScanningEnabled()) {
            viewModel.isScanningByCameraEnabled = false
            stopScanner()
            setScannerVisibility(View.GONE)
        }
        setupVisibilityForUseCameraButton()
        setupVisibilityForAddScannedItemButton()
        if (viewModel.isScanningByCameraEnabled) {
            Handler().postDelayed({ launchActivity() }, 300L)
        }
        view?.findViewById<EditText>(R.id.scannerEditText)?.requestFocus()
        viewModel.startTrackTime()
        refreshScanIcon()
    }

    /**
     * Releases the camera while the fragment is not in the foreground. onResume starts it again
     * when camera mode is on.
     */
    override fun onPause() {
        super.onPause()
        stopScanner()
        viewModel.stopTrackTime()
    }

    override fun onStop() {
        super.onStop()
        stopScanner()
    }

    /**
     * The dialogs are dismissed before super so they do not outlive the fragment.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        progressDialog?.dismiss()
        super.onDestroy()
        stopScanner()
    }

    /**
     * New-document and synchronize items are added only while a document is open, and settings is
     * always added. The order of the calls sets the order of the items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (viewModel.itemsToVerifyGuid != null) {
            addItemToMenu(menu, DELETE_ACTION, R.drawable.ic_new_document, R.string.btn_new_document)
        }
        if (viewModel.itemsToVerifyGuid != null) {
            addItemToMenu(menu, REFRESH_ACTION, R.drawable.ic_refresh, R.string.btn_synchronize)
        }
        addItemToMenu(menu, SETTINGS_ACTION, R.drawable.ic_settings, R.string.btn_settings)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            SETTINGS_ACTION -> {
                AOWActivityManager().showSettingsActivity(requireActivity())
            }
            // This action closes the current document after confirmation. When unsent scans exist,
            // the dialog adds a warning line.
            DELETE_ACTION -> {
                val dialogHelper = DialogHelper()
                // Both branches close the document on confirmation. Only the title differs: it is
                // empty when there is nothing left to upload.
                if (viewModel.itemsToVerifyGuid != null && viewModel.getScannedItemsToUpload().isNotEmpty()) {
                    dialogHelper.showDialogYesNo(
                            requireContext(),
                            "Obecny dokument zawiera niewysłane pozycje.",
                            "Czy potwierdasz zamknięcie obecnego dokumentu?",
                            DialogInterface.OnClickListener { _, _ ->
                                viewModel.closeDocument()
                            },
                            OptionsNoOpClickListener
                    )
                } else {
                    dialogHelper.showDialogYesNo(
                            requireContext(),
                            "",
                            "Czy potwierdasz zamknięcie obecnego dokumentu?",
                            DialogInterface.OnClickListener { _, _ ->
                                viewModel.closeDocument()
                            },
                            OptionsNoOpClickListener
                    )
                }
            }
            // When unsent scans exist, only the upload is started and the download is skipped.
            // With no pending scans and an open document, matched scans are downloaded instead.
            REFRESH_ACTION -> {
                if (viewModel.itemsToVerifyGuid != null && viewModel.getScannedItemsToUpload().isNotEmpty()) {
                    uploadScans()
                    return super.onOptionsItemSelected(item)
                }
                if (viewModel.itemsToVerifyGuid != null)
                    downloadMatchedScans()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun checkForItem() {
    }

    fun setupVisibilityForAddScannedItemButton(){
        // Always makes the button visible, whatever the device or preferences.
        view?.findViewById<FloatingActionButton>(R.id.addScannedItemButton)?.visibility = View.VISIBLE
    }

    /**
     * A disabled camera preference hides the button, and an enabled preference on a non-Zebra
     * device shows it. With the preference enabled on a Zebra device, the current visibility is
     * left unchanged.
     */
    private fun setupVisibilityForUseCameraButton() {
        val preference = PreferencesHelper(requireContext().applicationContext)
        if (!preference.isCameraScanningEnabled()) {
            view?.findViewById<FloatingActionButton>(R.id.useCameraButton)?.visibility = View.GONE
        } else if (NonZebraDeviceSettings.isNonZebra) {
            view?.findViewById<FloatingActionButton>(R.id.useCameraButton)?.visibility = View.VISIBLE
        }
    }

    /**
     * Any previous progress dialog is cancelled before a new one replaces it, so the field holds
     * only one. The upload request is made right after the dialog is posted to the UI thread,
     * without waiting for it to appear.
     */
    private fun uploadScans() {
        requireActivity().runOnUiThread {
            dialog?.cancel()
            dialog = null
            dialog = DialogHelper.progressDialog("Trwa wysyłka zeskanowanych pozycji...", requireContext())
            dialog?.show()
        }
        viewModel.uploadScannedItem()
    }

    /**
     * The line progress dialog is shown starting at 0, then the view model download begins.
     * context!! throws if the fragment is no longer attached.
     */
    fun downloadMatchedScans() {
        requireActivity().runOnUiThread {
            progressDialog?.cancel()
            progressDialog = null
            progressDialog = DialogHelper.progressLineDialog("Trwa odbieranie danych...", context!!)
            progressDialog?.show()
            progressDialog?.updateProgress(0)
        }
        viewModel.downloadMatchedScans()
    }

    private fun initUiComponents() {
        initListView()
        startLoader()
    }

    /**
     * Row clicks open the details screen through selectRow, and InitListViewRowAction handles the
     * adapter's other row callback. On scroll, the first lambda fades both buttons out over 800
     * ms. The second fades them back in through the setupVisibility methods, so preference and
     * device rules still apply.
     */
    private fun initListView() {
        toVerifyListAdapter = ItemToVerifyListAdapter(requireActivity(), viewModel.itemsToVerify, rows, { _, itemToVerify ->
            selectRow(itemToVerify)
        }, InitListViewRowAction(this))
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycleView?.layoutManager = layoutManager
        recycleView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recycleView?.adapter = toVerifyListAdapter
        recycleView?.addOnScrollListener(DraggingDirectionScrollListener(requireView(), {
            val transition: Transition = Fade()
            transition.duration = 800
            transition.addTarget(R.id.addScannedItemButton)
            transition.addTarget(R.id.useCameraButton)
            TransitionManager.beginDelayedTransition(contentContainer, transition)
            view?.findViewById<FloatingActionButton>(R.id.addScannedItemButton)?.visibility = View.GONE
            view?.findViewById<FloatingActionButton>(R.id.useCameraButton)?.visibility = View.GONE
            view?.findViewById<FloatingActionButton>(R.id.addScannedItemButton)?.bringToFront()
            view?.findViewById<FloatingActionButton>(R.id.useCameraButton)?.bringToFront()
        }, {
            val transition: Transition = Fade()
            transition.duration = 800
            transition.addTarget(R.id.addScannedItemButton)
            transition.addTarget(R.id.useCameraButton)
            TransitionManager.beginDelayedTransition(contentContainer, transition)
            setupVisibilityForAddScannedItemButton()
            setupVisibilityForUseCameraButton()
            view?.findViewById<FloatingActionButton>(R.id.addScannedItemButton)?.bringToFront()
            view?.findViewById<FloatingActionButton>(R.id.useCameraButton)?.bringToFront()
        }))
    }

    fun startLoader() {
        startLoader(null)
    }

    /**
     * Destroying loader 1 first means the getLoader check finds nothing and initLoader always
     * builds a new ItemsListLoader with the current arguments instead of reusing an old one.
     * forceLoad starts loading right away. A caller's bundle is extended in place.
     */
    private fun startLoader(bundle: Bundle?) {
        var bnd = bundle
        if (bnd == null) {
            bnd = Bundle()
        }

        bnd.putSerializable("SelectedRows", selectedRows.toTypedArray())
        bnd.putString("ItemsToVerifyGuid", viewModel.itemsToVerifyGuid)
        loaderManager.destroyLoader(1)
        if (loaderManager.getLoader<Any>(1) == null) {
            // init the loader manager
            loaderManager.initLoader(1, bnd, mLoader).forceLoad()
        }
    }

    /**
     * Loader callbacks that turn the ItemsListLoader result into the adapter contents and the
     * empty-state view.
     */
    private val mLoader = object : LoaderManager.LoaderCallbacks<ArrayList<EanRow>> {

        override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<ArrayList<EanRow>> {
            return ItemsListLoader(activity as Context, bundle)
        }

        // The empty-state container is shown only when the result has 0 rows. A pending scroll
        // target is applied after the adapter refresh and then cleared. Finally the scan icon is
        // refreshed.
        override fun onLoadFinished(loader: Loader<ArrayList<EanRow>>, data: ArrayList<EanRow>) {
            rows = data
            view?.findViewById<RelativeLayout>(R.id.emptyInformationCointainer)?.visibility = if(rows.size > 0) View.GONE else View.VISIBLE

            toVerifyListAdapter?.setRows(rows)
            toVerifyListAdapter?.notifyDataSetChanged()

            val s = scrollToGroupingKey
            if (s != null) {
                scrollToRowForGroupingKey(s)
                scrollToGroupingKey = null
            }
            refreshScanIcon()
        }

        override fun onLoaderReset(loader: Loader<ArrayList<EanRow>>) {

        }
    }

    /**
     * The scanner starts only when both camera and storage write permissions are granted. If
     * either is missing, both are requested and the scanner is not started on this call.
     */
    fun launchActivity() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), ZBAR_CAMERA_PERMISSION)
        }
    }

    /**
     * Uses the synthetic scanner view, so it requires the fragment's view to exist. The flash
     * button is shown only while the camera runs.
     */
    fun startScanner(){
        view?.findViewById<Button>(R.id.flashButton)?.visibility = View.VISIBLE
        scanner.setResultHandler(this)
        scanner.startCamera()
        scanner.setAutoFocus(true)
        isStartScanner = true
    }

    /**
     * Can be called after the view has gone: the lookups then return null and the camera calls are
     * skipped. It runs from onPause, onStop, onDestroy and the preference checks.
     */
    fun stopScanner(){
        if(view?.findViewById<Button>(R.id.flashButton) != null){
            view?.findViewById<Button>(R.id.flashButton)?.visibility = View.GONE
        }
        if(view?.findViewById<ZXingScannerView>(R.id.scanner) != null){
            view?.findViewById<ZXingScannerView>(R.id.scanner)?.flash = false
            scanner.stopCameraPreview()
            scanner.stopCamera()
            scanner.setResultHandler(null)
        }
        isStartScanner = false
    }

    /**
     * postValue delivers the code to the scannedCode observers on the main thread. A 200 ms alarm
     * tone sounds, and the generator is released after 200 ms. The preview resumes after 1000 ms,
     * so camera reads are at least a second apart.
     */
    override fun handleResult(rawResult: Result?) {
        if (rawResult != null) {
            viewModel.scannedCode.postValue(ScannedCode(ScannedCodeSource.CAMERA_READER, rawResult.text, ScannedCodeType.CODE))
            val toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200)
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 200)
            // the preview resumes unless the view has gone by then
            Handler().postDelayed({ scanner?.resumeCameraPreview(this@ItemsToVerifyFragment)}, 1000L)
        }
    }

    private fun setupScanner() {
        // Restores the camera view to the state the view model holds, for example after the view
        // is recreated.
        setScannerVisibility(if (viewModel.isScanningByCameraEnabled) View.VISIBLE else View.GONE)
    }

    private fun setScannerVisibility(visibility: Int) {
        // The scanner and its container always change visibility together.
        scanner.visibility = visibility
        scannerContainer.visibility = visibility
    }

    /**
     * Picks the code type for the details screen. A non-blank EAN opens as CODE; otherwise
     * non-blank notes open as NOTES; otherwise the name opens as WITHOUT_EAN. For example, a blank
     * EAN with notes x opens with x as NOTES. The !! throws if no document is open.
     */
    fun selectRow(eanRow: EanRow) {
        if(!eanRow.ean.isNullOrBlank()){
            AOWActivityManager().showItemDetailsActivity(requireActivity(), ScannedCode(ScannedCodeSource.NONE, eanRow.ean ?: "", ScannedCodeType.CODE), eanRow.name, viewModel.itemsToVerifyGuid!!, eanRow.itemToVerifyGuid, false, false)
        } else if(!eanRow.notes.isNullOrBlank()){
            AOWActivityManager().showItemDetailsActivity(requireActivity(), ScannedCode(ScannedCodeSource.NONE, eanRow.notes ?: "", ScannedCodeType.NOTES), eanRow.name, viewModel.itemsToVerifyGuid!!, eanRow.itemToVerifyGuid, false, false)
        } else {
            AOWActivityManager().showItemDetailsActivity(requireActivity(), ScannedCode(ScannedCodeSource.NONE, eanRow.name ?: "", ScannedCodeType.WITHOUT_EAN), eanRow.name, viewModel.itemsToVerifyGuid!!, eanRow.itemToVerifyGuid, false, false)
        }
    }

    /**
     * Scrolls so the first row with a matching grouping key sits at the top, then animates it.
     * With no match, nothing happens.
     */
    fun scrollToRowForGroupingKey(groupingKey: String) {
        val existRow = rows.filter { it.getGroupingKey() == groupingKey }
        if (existRow.isNotEmpty()) {
            val row = existRow.first()
            val index = rows.indexOf(row)
            layoutManager.scrollToPositionWithOffset(index, 0)
            toVerifyListAdapter?.executeAnimation(groupingKey)
        }
    }

    /**
     * Handles only RESULT_OK from the details activity with data. When a guid comes back, the EAN,
     * or the notes if the EAN is blank, becomes the scroll target. The list reloads in both cases.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivityRequestCode.ITEM_TO_VERIFY_DETAILS_ACTIVITY && data != null) {
                val itemToVerifyGuid: String? = data.getStringExtra("itemToVerifyGuid")
                val ean: String? = data.getStringExtra("ean")
                val notes: String? = data.getStringExtra("notes")
                if (itemToVerifyGuid != null) {
                    scrollToGroupingKey = if (ean.isNullOrBlank()) notes else ean
                    startLoader()
                } else {
                    startLoader()
                }
            }
        }
    }

    /**
     * Looks up the views through the activity. With a document open the icon and text prompt for
     * item scans; without one they prompt for the document code.
     */
    fun refreshScanIcon() {
        val emptyMessage = activity?.findViewById<TextView>(R.id.emptyMessage)
        val qrCodeIcon = activity?.findViewById<ImageView>(R.id.qrCodeIcon)
        if (viewModel.itemsToVerifyGuid != null) {
            qrCodeIcon?.setImageResource(R.drawable.ic_scan_position_blue)
            emptyMessage?.text = "Rozpocznij skanowanie towarów"
        } else {
            qrCodeIcon?.setImageResource(R.drawable.ic_qr_code_blue)
            emptyMessage?.text = "Zeskanuj kod dokumentu do weryfikacji"
        }
    }
}
