/*
 * Shows one scanned item and lets the user set its quantity, lot, expiry date and notes. Further
 * codes arrive from the camera scanner, from text typed into trashQuantityEditText, or from a
 * tapped list row. All state lives in ItemDetaisViewModel, which is built from the fragment
 * arguments; the view watches its LiveData through observeView and sends edits back through
 * debounced Rx streams and a text watcher. setupView registers its LiveData observers only while
 * viewObservers is empty, so it must run before setupObservers adds any, and isSetupViewNow keeps
 * text that setupView writes from being sent back. Each new code goes through updateCode, and an
 * accepted scan reaches the activity as a result Intent.
 */
package pl.selvalor.ks_aow.ui.details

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
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.Result
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.thecode.aestheticdialogs.OnDialogClickListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.item_details_fragment.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.common.ResultValue
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.common.helper.ToneGeneratorHelper
import pl.selvalor.ks_aow.common.toFreshLiveData
import pl.selvalor.ks_aow.helper.ScannedCodeResult
import pl.selvalor.ks_aow.helper.ScannedCodeResultHelper
import pl.selvalor.ks_aow.pojo.QuantityChangeType
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.ui.common.CommonFragment
import pl.selvalor.ks_aow.ui.common.DecimalDigitsInputFilter
import pl.selvalor.ks_aow.ui.common.setSafeOnClickListener
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListAdapter
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRow

/**
 * Also the ZXing result handler, so camera scans arrive in handleResult.
 */
class ItemDetailsFragment : CommonFragment(), ZXingScannerView.ResultHandler {
    /**
     * Assigned in onViewCreated; any lifecycle call that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ItemDetaisViewModel
    /**
     * The progress dialog shown while item information loads; showProgressDialog replaces it and
     * the item response observer cancels it.
     */
    @JvmField
    var dialog: Dialog? = null
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: ItemDetailsListAdapter? = null
    /**
     * Read by onResume and setupScanner; when true the camera scanner is shown and started.
     */
    @get:JvmName("isCameraScannerVisible")
    var cameraScannerVisible = false
    /**
     * Built by acceptScan from the accepted item and set on the activity with RESULT_OK.
     */
    @JvmField
    var resultIntent: Intent? = null
    /**
     * Input field of the open notes dialog, or null when none is open; requestDefaultFocus checks
     * it.
     */
    private var editText: EditText? = null
    /**
     * True only while setupView runs. The quantity watcher and the lot stream skip updates then,
     * so values the view writes itself, such as the default quantity of 1, are not sent back.
     */
    private var isSetupViewNow = false
    /**
     * Cleared on every path of the first onResume, so loading and the notes prompt happen only
     * once per fragment.
     */
    private var isFirstResumeCall = true
    /**
     * Request code for the permission request made in launchActivity.
     */
    private val ZBAR_CAMERA_PERMISSION = 1
    /**
     * Last list received from viewModel.getRows(); it is also used to build the adapter.
     */
    private var rows = listOf<ItemDetailsListRow>()
    /**
     * Removal actions for observers registered by observeView; onDestroyView runs and clears them.
     */
    private val viewObservers = mutableListOf<() -> Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.item_details_fragment, container, false)
        // Needed so onCreateOptionsMenu is called and can add the delete action.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The factory passes the fragment arguments to the view model, so the fragment must have
        // arguments, as newInstance sets; with none, arguments!! throws.
        viewModel = ViewModelProviders.of(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel?> create(aClass: Class<T>): T {
                    return ItemDetaisViewModel(arguments!!) as T
                }
            }).get(ItemDetaisViewModel::class.java).also { viewModel = it }

        setupView()
        setupObservers()
        requestDefaultFocus()
        initListView()
        viewModel.startLoader()
    }

    override fun onResume() {
        super.onResume()

        // launchActivity runs 300 ms later; it checks permissions before starting the camera that
        // onPause stopped.
        if (cameraScannerVisible) {
            Handler().postDelayed({
                launchActivity()
            }, 300)
        }
        // Paired with stopTrackTime in onPause, so time is tracked only while the screen is
        // resumed.
        viewModel.startTrackTime()

        // When the item must be fetched, a progress dialog is shown and the method returns;
        // otherwise the notes dialog opens if notes are required. Coming back to the screen later
        // does neither.
        if (isFirstResumeCall) {
            if (viewModel.shouldGetItemInformation()) {
                isFirstResumeCall = false
                showProgressDialog()
                viewModel.getItemInformation()
                isFirstResumeCall = false
                return
            } else if (viewModel.shouldFillNotes()) {
                isFirstResumeCall = false
                showNotesDialog()
            }
        }
        isFirstResumeCall = false
    }

    /**
     * Observes as observeForever does, with the value held now handed over at once, until the view
     * is destroyed.
     */
    private fun <T> LiveData<T>.observeView(observer: Observer<T>) {
        // observeForever ignores the lifecycle, so each observer is paired with a removal action;
        // without onDestroyView running these, the observers would keep the fragment referenced
        // after its view is gone.
        observeForever(observer)
        viewObservers.add { removeObserver(observer) }
    }

    override fun onDestroyView() {
        // Clearing the list lets setupView register its observers again when a new view is
        // created.
        viewObservers.forEach { it() }
        viewObservers.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // onResume starts the camera again when the camera scanner is in use.
        disScanner?.stopCamera()
        viewModel.stopTrackTime()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // isDeleteScanEnabled can give null, which counts as false here; the trash action gets the
        // id DELETE_ACTION.
        if (viewModel.isDeleteScanEnabled() == true) {
            addItemToMenu(menu, DELETE_ACTION, R.drawable.ic_trash_white, R.string.btn_delete)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Asks for confirmation with an empty title; only the yes listener clears the scans. The
        // selection is passed on to super whichever item was picked.
        if (item.itemId == DELETE_ACTION) {
            val dialogHelper = DialogHelper()
            dialogHelper.showDialogYesNo(context!!,"", viewModel.messageForDeleteAllScannedItems,
                ItemDetailsFragmentOptionsClearListener(this),
                ItemDetailsFragmentNoOpClickListener)
        }
        return super.onOptionsItemSelected(item)
    }

    internal fun setupView() {
        isSetupViewNow = true
        lotAutoCompleterTextView.filters = arrayOf()
        lotAutoCompleterTextView.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // setupView runs again after each load or scan; the view's observers are added once per view.
        if (viewObservers.isEmpty()) {
            viewModel.getLot().observeView { lastUpdateLot -> lotAutoCompleterTextView.setText(lastUpdateLot) }
            viewModel.getExpiryDate().observeView { expiryDate -> expiryDateEditText.setText(expiryDate) }
            viewModel.getCodeImage().observeView { bitmap -> sidQrCodeIcon.setImageBitmap(bitmap) }
            viewModel.getEan().observeView { scannedCode ->
                qrCodeTextView.text = scannedCode
            }
            viewModel.getItemName().observeView { itemName -> setupTextView(itemNameTextView, itemName) }
            viewModel.getItemSubName().observeView { subName -> setupTextView(itemSubnameTextView, subName) }
            viewModel.isNotesIconVisible().observeView { visible -> if (notesIcon != null) { notesIcon!!.visibility = if (visible) View.VISIBLE else View.GONE } }
            viewModel.getSumQuantity().observeView { qty -> sumQuantity.text = qty }
            viewModel.getScannedItemQuantity().observeView { qty -> quantityEditText.setText(qty) }
        }
        // The code container follows the view model flag on each call, including the calls made
        // after a load or a scan.
        codeContainer.visibility = if( viewModel.isCodeContainerVisible ) View.VISIBLE else View.GONE
        val canIncreaseAmount = viewModel.canIncreaseAmount
        // The default quantity of 1 is written while isSetupViewNow is true, so the watcher does
        // not send it to the view model.
        quantityEditText.setText("1")
        setupEditView(viewModel.isEditModeEnabled)
        // When canIncreaseAmount is false, the quantity field, step buttons, lot and expiry fields
        // are disabled and dimmed to 0.6 alpha; addButton later enables them all.
        val alpha = 0.6f
        quantityEditText.isEnabled = canIncreaseAmount
        quantityEditText.alpha = if (canIncreaseAmount) 1f else alpha
        quantityEditText.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(10, 2))
        incrementButton.isEnabled = canIncreaseAmount
        incrementButton.alpha = if (canIncreaseAmount) 1f else alpha
        decrementButton.isEnabled = canIncreaseAmount
        decrementButton.alpha = if (canIncreaseAmount) 1f else alpha
        lotAutoCompleterTextView.isEnabled = canIncreaseAmount
        lotAutoCompleterTextView.alpha = if (canIncreaseAmount) 1f else alpha
        // Threshold 0 together with the touch listener opens the lot list even with nothing typed,
        // as long as any lots exist. The listener returns false, so the touch still moves focus
        // and the caret.
        lotAutoCompleterTextView.setAdapter(LotAdapter(requireContext(), viewModel.lots))
        lotAutoCompleterTextView.threshold = 0
        lotAutoCompleterTextView.setOnTouchListener { v, event ->
            if (viewModel.lots.isNotEmpty()) {
                lotAutoCompleterTextView.showDropDown()
            }
            false
        }
        // The click position indexes viewModel.lots directly. The chosen lot goes to the view
        // model, and its expiry date fills the date field.
        lotAutoCompleterTextView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                val lastSelectedLot = viewModel.lots[i]
                viewModel.updateScannedItem(lastSelectedLot)
                expiryDateEditText.setText(lastSelectedLot.expiryDate)
            }
        expiryDateEditText.isEnabled = canIncreaseAmount
        expiryDateEditText.alpha = if (canIncreaseAmount) 1f else alpha

        // The scanner is set up last, and isSetupViewNow is cleared only after the camera may have
        // started.
        setupScanner()
        isSetupViewNow = false
    }

    /**
     * Warns that the lot is too long; the caller's listener decides what happens when the dialog's
     * button is clicked.
     */
    internal fun showLotToLongDialog(listener: OnDialogClickListener) {
        val dialogHelper = DialogHelper()
        dialogHelper.showWarningDialog(getString(R.string.lot_too_long), getString(R.string.lot_can_be_up_to_25_chars_long),listener, activity!!)
    }

    /**
     * Accepts with the current lot and expiry date. With delete enabled the screen stays open and
     * ItemDetailsFragmentAcceptScan runs; otherwise the activity finishes with the result
     * acceptScan set.
     */
    internal fun acceptScan() {
        acceptScan {
            if (viewModel.isDeleteScanEnabled() == true) {
                ItemDetailsFragmentAcceptScan(this)()
            }
            else {
                activity?.finish()
            }
        }
    }

    private fun setupObservers() {
        // getKowalResponse is nullable, and its observer is attached only when isEnabledKowal
        // holds.
        if (viewModel.isEnabledKowal) {
            viewModel.getKowalResponse()?.observeView(ItemDetailsFragmentResultsObserver(this))
        }
        // Runs when item information arrives: it closes the progress dialog opened in onResume,
        // rebuilds the view with the loaded data and asks for notes when they are required.
        viewModel.getItemResponse()?.toFreshLiveData()?.observeView { _ ->
            dialog?.cancel()
            dialog = null
            setupView()
            if (viewModel.shouldFillNotes()) {
                showNotesDialog()
            }
        }
        lotAutoCompleterTextView.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // Lot typing reaches the view model only in edit mode, only after 2 seconds without change
        // and on the main thread. Text written by setupView is skipped, as is any emission after
        // the view is gone and expiryDateEditText is null.
        lotAutoCompleterTextView.textChanges()
                .filter { viewModel.isEditModeEnabled }
                .debounce(2, TimeUnit.SECONDS)
                .observeOn(
                    AndroidSchedulers.mainThread())
                .subscribe { lotName ->
                    if (!isSetupViewNow && expiryDateEditText != null) {
                        viewModel.updateScannedItem(expiryDateEditText.text.toString(), lotName.toString())
                    }
                }

        // hardware scanner trigger keys end the editing
        lotAutoCompleterTextView.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back only leaves the lot field. The event is consumed, so it is not passed on to
                // the activity.
                lotAutoCompleterTextView.clearFocus()
                requestDefaultFocus()
                return@setOnKeyListener true
            }
            // A trigger key is recognised by scan codes 310 to 312 or by a key code of 252 or
            // more. The keyboard is hidden and focus goes back to the default target.
            if (event?.scanCode == 310 ||
                    event?.scanCode == 311 ||
                    event?.scanCode == 312 ||
                    keyCode >= 252)
            {
                hideSoftKeyboard()
                lotAutoCompleterTextView.clearFocus()
                requestDefaultFocus()
                return@setOnKeyListener true
            }
            // Other keys return false and reach the field as usual.
            false
        }

        // TYPE_NULL keeps the soft keyboard from opening for the expiry date. A tap opens the
        // date picker.
        expiryDateEditText.inputType = InputType.TYPE_NULL
        expiryDateEditText.setOnClickListener(ExpiryDateClickListener(this))

        quantityEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!isSetupViewNow) {
                    // An empty field counts as 0. Text starting with a point or a comma gets a
                    // leading 0, and a comma becomes a point: ",5" becomes "0.5", so 0.5, and
                    // "2,5" gives 2.5.
                    var parsedValue = 0.0f
                    if (!s.toString().isBlank() && s.toString().startsWith(".") || s.toString().startsWith(",")) {
                        parsedValue = ("0" + s.toString().replace(',', '.')).toFloat()
                    } else if (!s.toString().isBlank()) {
                        parsedValue = s.toString().replace(',', '.').toFloat()
                    }
                    viewModel.updateScannedItemQuantity(parsedValue)
                }
            }
        })
        // Here Back only clears this field's focus. The trigger test compares the scan code, not
        // the key code, with 252.
        quantityEditText.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                quantityEditText.clearFocus()
                return@setOnKeyListener true
            }
            if (event?.scanCode == 310 ||
                event?.scanCode == 311 ||
                event?.scanCode == 312 ||
                (event?.scanCode ?: 0) >= 252)
            {
                hideSoftKeyboard()
                quantityEditText.clearFocus()
                lotAutoCompleterTextView.clearFocus()
                requestDefaultFocus()
                return@setOnKeyListener true
            }
            false
        }

        // Below Android Q this field stays visible and is the default focus target; from Q on it
        // is invisible and mainLayout takes focus instead.
        trashQuantityEditText.visibility = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) View.INVISIBLE else View.VISIBLE)
        // Text is gathered until 120 ms pass without change, so keystrokes arriving in quick
        // succession reach the consumer as one string, and blank text is dropped. Exceptions are
        // caught and printed, since one thrown inside subscribe would end the subscription.
        trashQuantityEditText.textChanges()
                .debounce(120, TimeUnit.MILLISECONDS)
                .filter(NotBlankPredicate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { text ->
                    try {
                        ItemDetailsFragmentTrashCodeConsumer(this).accept(text)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

        canceledButton.clicks().subscribe { cancelEdition() }
        acceptedButton.clicks().subscribe(LotLengthCheckConsumer(this))
        // Add opens the editor and enables every edit control even when canIncreaseAmount is
        // false, then resets the view model through setupViewModel.
        addButton.clicks().subscribe {
            setupEditView(true)
            quantityEditText.setText("1")
            quantityEditText.isEnabled = true
            quantityEditText.alpha = 1f
            expiryDateEditText.isEnabled = true
            expiryDateEditText.alpha = 1f
            lotAutoCompleterTextView.isEnabled = true
            lotAutoCompleterTextView.alpha = 1f
            incrementButton.isEnabled = true
            incrementButton.alpha = 1f
            decrementButton.isEnabled = true
            decrementButton.alpha = 1f
            viewModel.setupViewModel()
        }
        incrementButton.clicks().subscribe(IncrementQuantityConsumer(this))
        decrementButton.clicks().subscribe(DecrementQuantityConsumer(this))
        // The flash toggles only while the camera view is visible.
        disFlashButton.setSafeOnClickListener {
            if (disScanner != null && disScanner.visibility == View.VISIBLE) {
                disScanner.flash = !disScanner.flash
            }
        }
    }

    /**
     * Plays a warning tone and asks for notes. On OK the text held in value goes to updateNotes;
     * Cancel finishes the activity instead of leaving the item without notes. Every path clears
     * editText, so requestDefaultFocus stops targeting the dialog.
     */
    internal fun showNotesDialog() {
        ToneGeneratorHelper().startWarrningTone()
        val value = ResultValue<String?>("")
        val positiveListener = DialogInterface.OnClickListener { dialog, which ->
            val notes = value.get() as String
            viewModel.updateNotes(notes)
            dialog.cancel()
            editText = null
            requestDefaultFocus() }

        val negativeListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.cancel()
            editText = null
            requireActivity().finish()
        }

        val dissmissListener = DialogInterface.OnDismissListener {
            editText = null
            requestDefaultFocus()
        }
        value.set("")
        // The returned field is kept in editText, so requestDefaultFocus can focus it while notes
        // are still required.
        editText = DialogHelper().showTextDialog(requireContext(), requireContext().getString(R.string.dialog_notes_for_item_without_code_title), requireContext().getString(R.string.dialog_notes_for_item_without_item_file),
                InputType.TYPE_CLASS_TEXT, null, 10,false,
                positiveListener, negativeListener, dissmissListener, value, CommonConsts.notesMaxLength, 1)
        editText?.requestFocus()
    }

    /**
     * Runs on the UI thread and cancels any earlier dialog first, so dialog holds at most one
     * progress dialog.
     */
    internal fun showProgressDialog() {
        requireActivity().runOnUiThread {
            dialog?.cancel()
            dialog = null
            dialog = DialogHelper.progressDialog("Trwa pobieranie informacji o towarze...", requireContext())
            dialog?.show()
        }
    }

    /**
     * Row taps reach selectRow, which hands the row to the view model. Each list from getRows
     * replaces the adapter's rows and the cached rows, then redraws the whole list.
     */
    private fun initListView() { // adapter
        adapter = ItemDetailsListAdapter(requireActivity(), rows, {
            v, itemToVerify -> selectRow(v, itemToVerify)
        }, ItemDetailsFragmentRowClickListener(this), ItemDetailsFragmentEanItemChangeListener)
        viewModel.getRows().observeView { rows ->
            adapter?.setRows(rows)
            this.rows = rows
            adapter?.notifyDataSetChanged()
        }
        // layoutmanager
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // recycler view
        sidRecycleView.layoutManager = layoutManager
        sidRecycleView.layoutManager = LinearLayoutManager(context)
        sidRecycleView.setHasFixedSize(true)
        sidRecycleView.adapter = adapter
    }

    private fun setupScanner() {
        setScannerVisibility(if (cameraScannerVisible) View.VISIBLE else View.GONE )
    }

    /**
     * Shows or hides both the scanner and its container; the camera starts whenever the scanner
     * ends up visible.
     */
    private fun setScannerVisibility(visibility: Int) {
        disScanner?.visibility = visibility
        disScannerContainer?.visibility = visibility
        if (disScanner.visibility == View.VISIBLE) {
            startScanner()
        }
    }

    /**
     * Registers this fragment for results before starting the camera, then turns on autofocus.
     */
    private fun startScanner() {
        disScanner.setResultHandler(this)
        disScanner.startCamera()
        disScanner.setAutoFocus(true)
    }

    /**
     * The camera starts only when both the camera and the storage write permission are granted;
     * otherwise both are requested under ZBAR_CAMERA_PERMISSION.
     */
    private fun launchActivity() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), ZBAR_CAMERA_PERMISSION)
        }
    }

    /**
     * Cases: notes required with the dialog open focuses the dialog field; notes required with no
     * dialog focuses nothing; no notes on Android Q or later focuses mainLayout; no notes below Q
     * focuses trashQuantityEditText.
     */
    internal fun requestDefaultFocus() {
        quantityEditText.clearFocus()
        lotAutoCompleterTextView.clearFocus()
        if (viewModel.shouldFillNotes() && editText != null) {
            editText?.requestFocus()
        } else if (viewModel.shouldFillNotes() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!viewModel.shouldFillNotes()) {
                mainLayout?.requestFocus()
            }
        } else {
            trashQuantityEditText.requestFocus()
        }
    }

    fun hideSoftKeyboard() {
        // Focus goes to the default target first; the keyboard is then hidden for the root view's
        // window, and nothing happens without a window token.
        requestDefaultFocus()
        view?.rootView?.windowToken?.let { token ->
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    internal fun increaseQuanity() {
        viewModel.increaseQuanity()
    }

    internal fun decreaseQuanity() {
        viewModel.decreaseQuanity()
    }

    private fun getScanType(): ScannedCodeType {
        return viewModel.getScanType()
    }

    internal fun setupEditView(canModify: Boolean) {
        // editView and modifyView are shown one at a time: true shows the editor, false the
        // read-only view.
        editView.visibility = if (canModify) View.VISIBLE else View.GONE
        modifyView.visibility = if (canModify) View.GONE else View.VISIBLE
    }

    /**
     * Drops the edit in the view model, hides the keyboard, returns to the read-only view and
     * empties the trash field before focus may return to it.
     */
    private fun cancelEdition() {
        viewModel.cancelEdition()
        lotAutoCompleterTextView.clearFocus()
        quantityEditText.clearFocus()
        hideSoftKeyboard()
        setupEditView(false)
        trashQuantityEditText.setText("")
        requestDefaultFocus()
    }

    private fun setupTextView(textView: TextView?, text: String) {
        if (textView != null) {
            textView.text = text
            // Empty text hides the view, so blank names take no space.
            textView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun selectRow(view: View?, row: ItemDetailsListRow) {
        viewModel.selectRow(row)
    }

    internal fun acceptScan(onComplectionListener: () -> Unit) {
        // The view model accepts with the current expiry and lot text. A non-null item yields the
        // result Intent, which reaches the caller when the activity finishes.
        viewModel.acceptScann(expiryDateEditText.text.toString(), lotAutoCompleterTextView.text.toString()) { scannedItem ->
            if (scannedItem != null) {
                resultIntent = Intent()

                resultIntent?.putExtra("ean", scannedItem.ean)
                resultIntent?.putExtra("notes", scannedItem.notes)
                resultIntent?.putExtra("itemToVerifyGuid", scannedItem.identifierGuid)
                activity?.setResult(Activity.RESULT_OK, resultIntent)
            }
            // The listener runs whether or not an item came back, so callers finish or go on in
            // both cases.
            onComplectionListener()
        }
    }

    /**
     * Cleared once the user has switched to EAN mode, so the duplication warning is not shown
     * again on this screen.
     */
    var shouldDisplayCodeDuplicationWarning = true

    /**
     * A serialised 2D code stands for one pack, so its quantity cannot be changed. The warning
     * offers to go on with the product's EAN instead; [code] is parsed only when that is confirmed.
     */
    internal fun displayCodeDuplicationWarning(code: String, triggeredManually: Boolean) =
        showCodeDuplicationWarning(ItemDetailsFragmentDuplicateCodeClickListener(this, code, triggeredManually),
            ItemDetailsFragmentCancelClickListener)

    /**
     * The same warning for a code that is parsed already.
     */
    internal fun displayCodeDuplicationWarning(result: ScannedCodeResult, triggeredManually: Boolean) =
        showCodeDuplicationWarning(ItemDetailsFragmentDuplicateEanClickListener(this, result, triggeredManually),
            ItemDetailsFragmentCancelClickListener)

    private fun showCodeDuplicationWarning(yesListener: DialogInterface.OnClickListener, noListener: DialogInterface.OnClickListener) {
        // Nothing is shown once shouldDisplayCodeDuplicationWarning is false, and then neither
        // listener runs.
        if (shouldDisplayCodeDuplicationWarning)
            DialogHelper().showDialogYesNo(requireContext(), getString(R.string.code_was_scanned_already),
                "Kod z numerem seryjnym oznacza jedno opakowanie. Czy kontynuować z kodem EAN towaru?",
                yesListener, noListener)
    }

    /**
     * Goes on with the EAN of [result] as a plain code, as a newly scanned code does. When the
     * warning came from a quantity control, the change stored under "quantityChangeType" is then
     * made on the EAN scan.
     */
    internal fun setupViewModelIntoEanMode(result: ScannedCodeResult, triggeredManually: Boolean) {
        // The Runnable is run directly, so the EAN is processed at once on this thread, before any
        // quantity change below.
        UpdateCodeRunnable(UpdateCodeLambda(this, result.ean)).run()
        if (triggeredManually) {
            // A missing or unknown value makes no change.
            when (arguments?.getString("quantityChangeType")) {
                QuantityChangeType.INCREMENT.name -> increaseQuanity()
                QuantityChangeType.DECREMENT.name -> decreaseQuanity()
                QuantityChangeType.TEXT_FIELD.name -> {
                    quantityEditText.requestFocus()
                    // post runs the keyboard request after the pending view work, once the field
                    // has taken focus.
                    quantityEditText.post(ShowSoftKeyboardRunnable(this, quantityEditText))
                }
            }
        }
    }

    fun updateCode(code: String) {
        val resultHelper = ScannedCodeResultHelper()
        val scannedCodeData = resultHelper.processCode(viewModel.getItemsToVerifyGuid(), code)

        // A code that yields no EAN ends here with a warning, and the activity tracker is not
        // told.
        if (scannedCodeData.ean.isNullOrEmpty())
        {
            val dialogHelper = DialogHelper()
            dialogHelper.showWarningDialog(getString(R.string.data_matrix_code_not_valid), getString(R.string.data_matrix_code_does_not_contain_ean), requireActivity())
            return
        }

        // Rescanning the same code raises the quantity in edit mode, or else opens the editor and
        // reloads; both need canIncreaseAmount. A different code that canProcessCode accepts saves
        // the current scan first, then either finishes or, with delete enabled, handles the new
        // code on this screen. Anything else saves the scan, finishes and shows the
        // already-scanned warning.
        val isTheSameCode = viewModel.isTheSameCode(code)
        if (viewModel.isEditModeEnabled && isTheSameCode && viewModel.canIncreaseAmount) {
            increaseQuanity()
        } else if (isTheSameCode && viewModel.canIncreaseAmount) {
            setupEditView(true)
            viewModel.updateScannedCode(code)
            setupView()
            viewModel.startLoader()
        } else if (!isTheSameCode && viewModel.canProcessCode(code)) {
            acceptScan {
                if (viewModel.isDeleteScanEnabled() != true) {
                    activity?.finish()
                } else {
                    UpdateCodeLambda(this, code)()
                }
            }
        } else {
            acceptScan {
                activity?.finish()
            }
            val dialogHelper = DialogHelper()
            dialogHelper.showWarningDialog(getString(R.string.code_was_scanned_already), getString(R.string.cant_scan_same_code_multiple_times), activity!!)
        }
        // report user activity to the activity tracker
        val application = AOWApplication.getAppInstance()
        application?.activityTracker?.notifyUserActivity()
    }

    override fun handleResult(rawResult: Result?) { // scanner callback
        if (rawResult != null) {
            // A new ToneGenerator is made for each scan and released 200 ms later on the main
            // looper, matching the tone's 200 ms length.
            val toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200)
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 200)
            // The scanner view sends no further results until resumeCameraPreview registers this
            // handler again, 1000 ms later.
            updateCode(rawResult.text)
            // wait a moment to resume preview, unless the view has gone by then
            Handler().postDelayed({ disScanner?.resumeCameraPreview(this@ItemDetailsFragment) }, 1000L)
        }
    }

    companion object {
        /**
         * Menu item id for the delete action, checked in onOptionsItemSelected.
         */
        const val DELETE_ACTION = 0
        /**
         * Sets the bundle as arguments, which onViewCreated needs to build the view model.
         */
        fun newInstance(bundle: Bundle): ItemDetailsFragment {
            val fragment = ItemDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
