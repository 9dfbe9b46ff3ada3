/*
 * Drives the details screen for one scan inside a verification document, identified by
 * itemsToVerifyGuid. Construction reads the code type, the code and the edit flag from the bundle
 * and runs setupViewModel. That method loads the document and then prepares the model in one of
 * three modes: a scanned code, free-text notes, or an item without an EAN. In edit mode a pending
 * ScannedItem is built and kept until acceptScann saves it on a background thread or cancelEdition
 * drops it. LiveData fields feed the view, and startLoader rebuilds the row list from the current
 * selection and pending scan.
 */
package pl.selvalor.ks_aow.ui.details

import android.graphics.Bitmap
import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.zxing.BarcodeFormat

import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.common.helper.CodeGenerator
import pl.selvalor.ks_aow.common.helper.DateFormatterHelper
import pl.selvalor.ks_aow.common.helper.Gs1DataMatrixObject
import pl.selvalor.ks_aow.common.helper.Gs1DataMatrixParser
import pl.selvalor.ks_aow.common.helper.NumberFormatterHelper
import pl.selvalor.ks_aow.common.helper.ScannedCodeHelper
import pl.selvalor.ks_aow.helper.ScannedCodeResultHelper
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.model.dao.ItemDao
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.model.helper.ScannedItemHelper
import pl.selvalor.ks_aow.modelService.KowalResults
import pl.selvalor.ks_aow.pojo.Item
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.service.ApplicationFunctionality
import pl.selvalor.ks_aow.service.ApplicationOperation
import pl.selvalor.ks_aow.service.helper.ApplicationInsightCustomValueHelper
import pl.selvalor.ks_aow.ui.common.AOWViewModel
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRow
import pl.selvalor.ks_aow.ui.details.adapter.ItemDetailsListRowType
import pl.selvalor.ks_aow.ui.details.loader.ItemDetailsListLoader

import se.injoin.gs1utils.GTIN

/**
 * Bundle keys read here are codeType, code and isEditModeEnable, and through getBundle() also
 * itemsToVerifyGuid, itemToVerifyGuid, isCameraScannerVisible and itemName.
 */
class ItemDetaisViewModel(bundle: Bundle) : AOWViewModel(bundle) {

    //region properties
    private val codeImage = MutableLiveData<Bitmap?>(null)
    fun getCodeImage() = codeImage

    private val ean = MutableLiveData("")
    fun getEan() = ean

    private val expiryDate = MutableLiveData("")
    fun getExpiryDate() = expiryDate

    private val isNotesIconVisible = MutableLiveData(false)
    fun isNotesIconVisible() = isNotesIconVisible

    private val itemName = MutableLiveData("")
    fun getItemName() = itemName

    /**
     * Shared application-wide LiveData, the same one getItemInformation posts to, so that post
     * reaches the observer registered in init; it is null when the application instance or its
     * observables are null, and then no observer is registered.
     */
    private val itemResponse: MutableLiveData<Item>? = AOWApplication.appInstance?.commonObservables?.itemsResponse
    fun getItemResponse() = itemResponse
    /**
     * Kept so onCleared can remove the observer, because observeForever has no lifecycle owner and
     * would otherwise keep this view model referenced.
     */
    private var itemResponseObserver: Observer<Item?>? = null

    private val itemSubName = MutableLiveData("")
    fun getItemSubName() = itemSubName

    private val kowalResponse: MutableLiveData<KowalResults>? = AOWApplication.appInstance?.commonObservables?.kowalResponse
    fun getKowalResponse() = kowalResponse

    private val lot = MutableLiveData("")
    fun getLot() = lot

    private val scannedItemQuantity = MutableLiveData("")
    fun getScannedItemQuantity() = scannedItemQuantity

    private val sumQuantity = MutableLiveData("")
    fun getSumQuantity() = sumQuantity

    /**
     * Read from the bundle in setupViewModel; acceptScann maps it to the scan source "Kamera" when
     * true and "Skaner" otherwise.
     */
    var isCameraScannerVisible = false

    var isEditModeEnabled = false

    var isCodeContainerVisible = false

    /**
     * The document loaded by guid in setupViewModel; its enableKowal, correctionEnabled,
     * singleScanCommit and itemsVisible flags steer Kowal calls, deletion, lot prefill and the
     * quantity text.
     */
    private var itemsToVerify: ItemsToVerify? = null

    /**
     * Item found by EAN in ItemDao; with suggestedItemToVerify it decides the displayed name, and
     * a non-null value counts as found in isFoundItem.
     */
    private var suggestedItem: Item? = null
    private var suggestedItemToVerify: ItemToVerify? = null
    /**
     * Goes through this setter so that each change of the matched item to verify refreshes the
     * name fields at once.
     */
    private fun setSuggestedItemToVerify(value : ItemToVerify?) {
        this.suggestedItemToVerify = value
        this.setupItemNameFields()
    }

    /**
     * The pending scan in edit mode, null otherwise; acceptScann, cancelEdition and
     * resetScannedItem clear it, and its quantity is added on top of the saved scans in
     * quantityForScannedItems.
     */
    private var scannedItem: ScannedItem? = null

    /**
     * Items to verify grouped by lot number and expiry date, built in prepareModelForScannedCode;
     * every Lot built there holds at least one item, which updateScannedItem(lot) relies on when
     * it calls first().
     */
    var lots: ArrayList<Lot> = arrayListOf()
    var messageForDeleteAllScannedItems: String = ""
    private var notes: String? = null
    private var name: String? = null

    private val rows = MutableLiveData<List<ItemDetailsListRow>>()
    fun getRows() = rows

    private val sn = MutableLiveData("")
    fun getSn() = sn

    /**
     * Items to verify matching the current code or name; a non-empty list makes isFoundItem true,
     * and the sum of their quantities is the target in setupSumQuantity.
     */
    private var items: ArrayList<ItemToVerify> = arrayListOf()
    var isEnabledKowal = true

    private var itemsToVerifyGuid: String = ""
    private var itemToVerifyGuid: String = ""

    /**
     * True for plain GTIN codes and for notes or items without an EAN; for other codes only when
     * no serial number was read. For example, a Data Matrix with a serial number gives false, and
     * acceptScann then records the type "DataMatrix" instead of "Ean".
     */
    val canIncreaseAmount: Boolean
        get() = if (GTIN.isGTIN(this.scannedCode) || !this.isScannedItemWithCode) {
            true
        } else {
            this.sn.value.isNullOrBlank()
        }

    private var isDeleteScanEnabled: Boolean? = null
    fun setDeleteScanEnabled(isDeleteScanEnabled: Boolean?) {
        this.isDeleteScanEnabled = isDeleteScanEnabled
    }
    /**
     * Reads correctionEnabled from the loaded document and gives false when no document is loaded.
     */
    fun isDeleteScanEnabled() = this.itemsToVerify?.correctionEnabled ?: false

    private var scannedCode = ""
    private var is2DCode = false
    fun is2DCode() = is2DCode
    /**
     * Guids of highlighted rows, handed to the row loader by startLoader; updateScannedItem and
     * selectRow change it, and updateScannedCode clears it.
     */
    private val selectedRows = mutableSetOf<String>()
    // ordinal of ScannedCodeType: 0 - code, 1 - notes, 2 - without EAN
    private var code_type: Int = 0
    private var isScannedItemWithCode: Boolean = false
    //endregion

    init {
        // code_type must be set before setupViewModel runs, because that method picks its
        // preparation branch from it.
        code_type = bundle.getInt("codeType", ScannedCodeType.CODE.ordinal)
        isScannedItemWithCode = code_type == ScannedCodeType.CODE.ordinal
        setupViewModel(bundle.getString("code", ""), bundle.getBoolean("isEditModeEnable", false))

        // Ignores the posted item and re-queries ItemDao by the current EAN, so a null post (from
        // getItemInformation) still refreshes the fields; the notes icon shows when nothing was
        // found or in the without-EAN mode.
        itemResponse?.observeForever(object : Observer<Item?> {
            override fun onChanged(item: Item?) {
                val itemDao = ItemDao()
                this@ItemDetaisViewModel.suggestedItem = itemDao.getByEan(this@ItemDetaisViewModel.ean.value, this@ItemDetaisViewModel.itemsToVerifyGuid)
                itemDao.close()
                this@ItemDetaisViewModel.setupItemNameFields()
                this@ItemDetaisViewModel.isNotesIconVisible.postValue(!this@ItemDetaisViewModel.isFoundItem() || code_type == ScannedCodeType.WITHOUT_EAN.ordinal)
            }
        }.also { itemResponseObserver = it })
    }

    /**
     * Only changes the mode flags; the model is rebuilt in the new mode only by a following
     * setupViewModel call.
     */
    fun setCodeType(codeType: ScannedCodeType) {
        code_type = codeType.ordinal
        isScannedItemWithCode = code_type == ScannedCodeType.CODE.ordinal
    }

    /**
     * Rebuilds from the current state in edit mode, taking the code from the field that belongs to
     * the scan type; the NOTES and WITHOUT_EAN branches use !!, so notes or name must already have
     * been set by an earlier preparation.
     */
    fun setupViewModel() {
        val codeType = getScanType()
        val code = when (codeType) {
            ScannedCodeType.CODE -> ean.value ?: ""
            ScannedCodeType.NOTES -> this.notes!!
            ScannedCodeType.WITHOUT_EAN -> this.name!!
            else -> ""
        }

        this.setupViewModel(code, true)
    }

    /**
     * Clears the displayed fields, restarts time tracking, reloads the document and then prepares
     * the model for the code type. ean, sn, lot and expiryDate use setValue, which must run on the
     * main thread, so that later reads in the same call (such as ItemDao.getByEan(ean.value))
     * already see the new values; the postValue fields only change on a later main-thread pass.
     */
    fun setupViewModel(code: String, isEditModeEnabled: Boolean) {
        scannedCode = ""
        lot.value = ""
        expiryDate.value = ""
        itemName.postValue("")
        itemSubName.postValue("")

        scannedCode = code
        timeOfActivity = 0
        this.startTrackTime()
        this.isEditModeEnabled = isEditModeEnabled
        itemsToVerifyGuid = this.getBundle().getString("itemsToVerifyGuid", "")
        itemToVerifyGuid = this.getBundle().getString("itemToVerifyGuid", "")
        isCameraScannerVisible = this.getBundle().getBoolean("isCameraScannerVisible", false)
        val itemsToVerifyDao = ItemsToVerifyDao()
        itemsToVerify = itemsToVerifyDao.getByGuid(itemsToVerifyGuid)
        itemsToVerifyDao.close()
        // Kowal stays enabled when no document is found for the guid.
        isEnabledKowal = itemsToVerify?.enableKowal ?: true

        // The numbers are the ScannedCodeType ordinals (0 code, 1 notes, 2 without EAN); any other
        // value leaves the model as it was.
        when (code_type) {
            0 -> prepareModelForScannedCode()
            1 -> prepareModelForNotes(code)
            2 -> prepareModelForItemWithoutEan(code)
            else -> {}
        }
        this.isCodeContainerVisible = isScannedItemWithCode
        this.isNotesIconVisible.postValue(!this.isFoundItem() || code_type == ScannedCodeType.WITHOUT_EAN.ordinal)
    }

    /**
     * Found means an item matched by EAN or at least one item to verify for the code or name.
     */
    fun isFoundItem() : Boolean = run { this.suggestedItem != null || this.items.size > 0 }
    /**
     * An empty code never counts as the same, even when scannedCode is also empty.
     */
    fun isTheSameCode(code:String) = code.count() > 0 && code == this.scannedCode
    /**
     * Item information is fetched only for a pending scan with a non-blank code, no notes, and no
     * match in either the item table or the items to verify.
     */
    fun shouldGetItemInformation() : Boolean = run { this.notes.isNullOrBlank() && this.scannedCode.isNotBlank() && this.suggestedItem == null && this.items.size == 0 && this.scannedItem != null }
    /**
     * Notes are asked for only in edit mode, for a pending scan that matched nothing and has no
     * notes yet.
     */
    fun shouldFillNotes() = this.suggestedItem == null && this.items.size == 0 && isEditModeEnabled && this.scannedItem?.notes.orEmpty().count() == 0 && this.scannedItem != null
    /**
     * Does nothing to the model when no scan is pending, but the typed notes are shown as the name
     * either way.
     */
    fun updateNotes(notes : String) {
        this.scannedItem?.notes = notes
        this.itemName.postValue(notes)
    }

    /**
     * Notes mode has no code, so the image, EAN, serial number, lots, expiry and item list are
     * emptied, and in edit mode a pending scan carrying the notes is created.
     */
    private fun prepareModelForNotes(notes: String) {
        this.setSuggestedItemToVerify(null)
        itemName.postValue(notes)
        codeImage.postValue(null)
        is2DCode = false
        ean.value = ""
        sn.value = ""
        items = arrayListOf()
        lots = arrayListOf()
        expiryDate.postValue("")
        this.notes = notes
        this.name = ""
        // Confirmation text shown before deleting all scanned positions; in this mode it names no
        // EAN.
        this.messageForDeleteAllScannedItems = "Czy potwierdzasz usunięcie wszystkich zeskanowanych pozycji?"

        if (this.isEditModeEnabled) {
            this.scannedItem = createScannedItemForNotes(notes)
        }

        this.setupSumQuantity()
    }

    /**
     * Same reset as notes mode, but the items to verify are loaded by name with the WITHOUT_EAN
     * type, so the quantity target comes from items entered without an EAN.
     */
    private fun prepareModelForItemWithoutEan(name: String) {
        this.setSuggestedItemToVerify(null)
        this.name = name
        itemName.postValue(name)
        codeImage.postValue(null)
        is2DCode = false
        ean.value = ""
        sn.value = ""
        lots = arrayListOf()
        expiryDate.postValue("")
        this.notes = ""
        this.messageForDeleteAllScannedItems = "Czy potwierdzasz usunięcie wszystkich zeskanowanych pozycji?"

        if (this.isEditModeEnabled) {
            this.scannedItem = createScannedItemForItemsWithoutEan()
        }

        val itemToVerifyDao = ItemToVerifyDao()
        this.items = itemToVerifyDao.getItemToVerifies(this.itemsToVerifyGuid, this.name!!, ScannedCodeType.WITHOUT_EAN)
        itemToVerifyDao.close()
        this.setupSumQuantity()
    }

    /**
     * Builds the barcode image, resolves the code through ScannedCodeResultHelper, finds the
     * matching item, groups lots, prefills lot and expiry, creates the pending scan in edit mode
     * and asks Kowal for 2D scans. The order matters, because each step reads fields set by the
     * steps before it.
     */
    private fun prepareModelForScannedCode() {
        notes = null
        name = ""
        when {
            // A GTIN-8 code gets a 120x60 EAN-8 image and a GTIN-13 code an EAN-13 image; any
            // other non-empty non-GTIN code gets a 120x120 Data Matrix. A valid GTIN of another
            // length, or an empty code, gets no image.
            GTIN.isGTIN8(scannedCode) -> codeImage.postValue(CodeGenerator().createQR(scannedCode, BarcodeFormat.EAN_8,120, 60))
            GTIN.isGTIN13(scannedCode) -> codeImage.postValue(CodeGenerator().createQR(scannedCode, BarcodeFormat.EAN_13,120, 60))
            !GTIN.isGTIN(scannedCode) && scannedCode.count() > 0 -> codeImage.postValue( CodeGenerator().createQR(scannedCode, BarcodeFormat.DATA_MATRIX,120, 120))
            else -> codeImage.postValue(null)
        }

        val scannedCodeResultHelper = ScannedCodeResultHelper()
        // The result supplies the EAN, serial number, lot, expiry date, matching items to verify,
        // the best single match and whether the code was 2D.
        val result = scannedCodeResultHelper.processCode(this.itemsToVerifyGuid, scannedCode)
        is2DCode = result.is2Dcode

        this.ean.value = result.ean
        this.sn.value = result.sn
        this.items = result.items
        this.setSuggestedItemToVerify(result.itemToVerify)

        val itemDao = ItemDao()
        this.suggestedItem = itemDao.getByEan(this.ean.value, this.itemsToVerifyGuid)
        itemDao.close()

        this.messageForDeleteAllScannedItems = "Czy potwierdzasz usunięcie wszystkich zeskanowanych pozycji dla numeru EAN: ${this.ean.value}?"

        // With no matched item to verify, notes from an earlier scan of the same EAN are reused;
        // the first scan that has notes wins, and if it has no item name the notes also become the
        // name shown in code mode.
        if (this.suggestedItemToVerify == null) {
            val scannedItemDao = ScannedItemDao()
            val items = scannedItemDao.getAllScannedItems(this.itemsToVerifyGuid, this.ean.value ?: "")
            scannedItemDao.close()
            val unrelatedItems = items.filter { it.notes.isNullOrBlank().not() }
            if (unrelatedItems.count() > 0) {
                this.notes = unrelatedItems.first().notes
                if (unrelatedItems.first().itemName == null) {
                    this.name = this.notes
                }
            }
        }

        // Items are grouped by the key "lot:expiry". The key ":" means both values are empty, and
        // such items are left out. For example, lot A1 with no expiry gives "A1:" and is kept.
        // mutableMapOf keeps insertion order, so lots.first() is the first lot met in items.
        val lotsDictionary = mutableMapOf<String,Lot>()
        items.forEach { item ->
            val lotNumber = item.lotNumber ?: ""
            val expiryDate = item.formattedExpiryDate() ?: ""
            val lotMappingKey = "$lotNumber:$expiryDate"
            if (lotMappingKey != ":") {
                var lot = lotsDictionary[lotMappingKey]
                if (lot == null) {
                    lot = Lot(lotNumber, expiryDate)
                    lotsDictionary[lotMappingKey] = lot
                }
                lot.addItem(item)
            }
        }

        lots = ArrayList(lotsDictionary.values)

        // Lot and expiry are prefilled only for documents that commit on a single scan or when the
        // code was 2D.
        if (this.itemsToVerify?.singleScanCommit == true || this.is2DCode) {
            this.lot.value = result.lot
            this.expiryDate.value = result.expiryDate
            // A non-2D scan that matched an item to verify shows that item's expiry and lot. Both
            // are set after the scan result, so these later values win.
            if (this.is2DCode.not() && this.suggestedItemToVerify != null) {
                this.expiryDate.value = this.suggestedItemToVerify!!.formattedExpiryDate()
                this.lot.value = this.suggestedItemToVerify?.lotNumber ?: ""
            }
            // When the scan gave no lot, a lot whose number equals that blank value is preferred,
            // otherwise the first lot. For example, with result.lot "" and lots [A1, ""], the
            // empty-lot group is picked; with result.lot null, no Lot matches and A1 is used.
            if (result.lot.isNullOrBlank() && this.lots.size > 0){
                val lot = this.lots.filter { it.lot == result.lot }
                if (lot.count() == 0) {
                    this.lot.value = this.lots.first().lot
                } else {
                    this.lot.value = lot.first().lot
                }
            }
        }

        // The pending scan must be created after lot and expiry are set, because updateScannedItem
        // links it to the item to verify with those values.
        if (this.isEditModeEnabled) {
            this.scannedItem = this.createScannedItem()
            this.updateScannedItem(this.expiryDate.value ?: "", this.lot.value ?: "")
        }

        this.setupItemNameFields()
        this.setupSumQuantity()

        // Kowal verification is requested only for a pending 2D scan; getKowal also requires the
        // document to enable it.
        if (this.scannedItem != null && this.is2DCode) {
            getKowal()
        }
    }

    /**
     * Lots match case-insensitively, and the expiry is converted to the document's date format
     * before comparing; the second overload then picks one item from the matches.
     */
    fun getItemToVerify(lotNumber: String, expiryDate: String, itemsToVerifies: List<ItemToVerify>) : ItemToVerify? {
        val allItems = itemsToVerifies.filter {
            it.lotNumber.equals(lotNumber, true)  && it.expiryDate.equals(DateFormatterHelper().formatYearMonthDayToOSOZEdiFormat(expiryDate))
        }

        return this.getItemToVerify(allItems)
    }

    /**
     * Sends the document guid and the pending scan to the application's Kowal helper; nothing is
     * sent without a pending scan or when the document does not enable Kowal.
     */
    fun getKowal() {
        if (this.itemsToVerify?.enableKowal == true && this.scannedItem != null) {
            AOWApplication.appInstance?.kowalApiHelper?.getKowal(this.itemsToVerifyGuid, this.scannedItem!!)
        }
    }

    /**
     * Without an EAN, null is posted straight to the shared items response, which still fires the
     * observer from init so the name fields and notes icon refresh.
     */
    fun getItemInformation() {
        val scannedItem = this.scannedItem ?: return
        if (scannedItem.ean.isNullOrEmpty().not()) {
            AOWApplication.appInstance?.itemsApiHelper?.getItems(this.itemsToVerifyGuid, scannedItem)
        } else {
            AOWApplication.appInstance?.commonObservables?.itemsResponse?.postValue(null)
        }
    }

    /**
     * Applies a Kowal result only when it has a response and belongs to the pending scan (same
     * scannedItemGuid). It then saves the scan on a new thread and calls back on that thread;
     * otherwise the callback runs at once on the caller's thread.
     */
    fun updateKowalInformation(kowalResults: KowalResults, onComplection: () -> Unit) {
        if (kowalResults.response != null && this.scannedItem != null && this.scannedItem?.scannedItemGuid == kowalResults.scannedItem.scannedItemGuid) {
            // The thread works on the scan taken here, which accepting or cancelling may clear meanwhile.
            val scannedItem = this.scannedItem!!
            Thread(Runnable {
                val dao = ScannedItemDao()
                scannedItem.kowalVerificationResult = kowalResults.response.result
                scannedItem.kowalVerificationMessage = kowalResults.response.message

                dao.updateScannedItem(scannedItem, true)
                dao.close()

                onComplection()
            }).start()
        } else {
            onComplection()
        }
    }

    /**
     * Starts with the first item, and any item whose quantity is above its accepted scanned
     * quantity replaces it, so the last such item wins. For example, with [A 5/5, B 3/1, C 2/0]
     * the result is C, with [A 5/5] it is A, and an empty list gives null.
     */
    fun getItemToVerify(itemsToVerifies: List<ItemToVerify>) : ItemToVerify? {
        var item: ItemToVerify? = null
        itemsToVerifies.forEach { itemToVeryfy ->
            if (item == null) {
                item = itemToVeryfy
            }

            if (itemToVeryfy.quantity != null && itemToVeryfy.quantity!! > itemToVeryfy.getAcceptedScannedQuantity()) {
                item = itemToVeryfy
            }
        }
        return item
    }

    /**
     * Shows the scanned total alone when the document hides items or nothing was found. Otherwise
     * it shows "scanned / target", where target is the sum of the items' quantities and is omitted
     * when zero. For example, 3 scanned against items of 4 and 6 shows 3 / 10.
     */
    fun setupSumQuantity() {
        val scanType = this.getScanType()
        var quantity = 0f
        this.items.forEach { item ->
            quantity += item.quantity ?: 0f
        }

        val ean = when  (scanType){
            ScannedCodeType.CODE -> this.ean.value ?: ""
            // Notes mode relies on notes being non-null here, as prepareModelForNotes sets it.
            ScannedCodeType.NOTES -> this.notes!!
            ScannedCodeType.WITHOUT_EAN -> this.name ?: ""
            else -> ""
        }

        val scannedItemsQuantity = this.quantityForScannedItems(this.itemsToVerifyGuid, ean)
        if (this.itemsToVerify?.itemsVisible != true || this.isFoundItem() == false) {
            sumQuantity.postValue(NumberFormatterHelper.instance.formatFloat(scannedItemsQuantity))
        } else {
            sumQuantity.postValue("${NumberFormatterHelper.instance.formatFloat(scannedItemsQuantity)}${if (quantity > 0) " / ${NumberFormatterHelper.instance.formatFloat(quantity)}" else ""}")
        }
    }

    /**
     * Sums the saved matched scans for the EAN, or for the notes or name in the other modes,
     * skipping those in ERROR state, and then adds the pending scan. For example, saved 2 and 1
     * plus a pending 1 gives 4.
     */
    fun quantityForScannedItems(itemsToVerifyGuid : String, value: String) : Float {
        val matchedScanDao = MatchedScanDao()
        val matchedItems = if (this.getScanType() == ScannedCodeType.CODE) {
            matchedScanDao.matchedScansForEan(itemsToVerifyGuid, value)
        } else {
            matchedScanDao.matchedScansForUnrelatedScannedItem(itemsToVerifyGuid, value, this.getScanType())
        }
        matchedScanDao.close()

        val matchedItemsWithoutInvalid = matchedItems.filter { it?.state != MatchedScanState.ERROR.ordinal }

        var quantity = 0f
        matchedItemsWithoutInvalid.forEach { matchedScan ->
            quantity += matchedScan.quantity
        }

        quantity += this.scannedItem?.quantity ?: 0f

        return quantity
    }

    /**
     * Scans without an item to verify are matched to the current EAN. A GTIN-8 or GTIN-13 code is
     * used as is, any other code is parsed as GS1 Data Matrix and its pc value is used, and scans
     * with a null code are skipped.
     */
    fun unrelatedScans(itemsToVerifyGuid: String) : List<ScannedItem>{
        val scannedItemDao = ScannedItemDao()

        var unrelatedItems = mutableListOf<ScannedItem>()
        scannedItemDao.getAllScannedItemsWithountItemtoVerify(itemsToVerifyGuid).forEach {item ->
             if (item.scannedCode == null) {
                 return@forEach
             }

            val ean = if (GTIN.isGTIN8(item.scannedCode) || GTIN.isGTIN13(item.scannedCode)) {
                item.scannedCode
            }  else {
                Gs1DataMatrixParser().parse(item.scannedCode!!).pc
            }

            if (this.ean.value == ean) {
                unrelatedItems.add(item)
            }
        }
        scannedItemDao.close()

        return unrelatedItems
    }

    /**
     * The name comes from the first source present, in this order: the matched item to verify, the
     * item found by EAN, and then a field chosen by mode (notes, name, or in code mode a
     * fallback).
     */
    fun setupItemNameFields() {
        when {
            this.suggestedItemToVerify != null -> {
                this.itemName.postValue(this.suggestedItemToVerify!!.firstName())
                this.itemSubName.postValue(this.suggestedItemToVerify!!.secondName())
            }
            this.suggestedItem != null -> {
                this.itemName.postValue(this.suggestedItem!!.firstName())
                this.itemSubName.postValue(this.suggestedItem!!.secondName())
            }
            code_type == ScannedCodeType.NOTES.ordinal -> {
                this.itemName.postValue(this.notes ?: "")
                this.itemSubName.postValue("")
            }
            code_type == ScannedCodeType.WITHOUT_EAN.ordinal -> {
                this.itemName.postValue(this.name ?: "")
                this.itemSubName.postValue("")
            }
            code_type == ScannedCodeType.CODE.ordinal -> {
                // In code mode, the name reused from earlier notes wins; otherwise the bundle's
                // itemName is used, and otherwise nothing is shown.
                val itemName = if (this.name.isNullOrEmpty()) { if (this.getBundle().getString("itemName", "").isNullOrEmpty()) { "" } else { this.getBundle().getString("itemName", "") } } else { this.name!! }
                this.itemName.postValue(itemName)
                this.itemSubName.postValue("")
            }
        }
    }

    //region ScannedItem
    private fun createScannedItem() : ScannedItem {
        // A code scan starts at quantity 1 with a local, already processed matched scan of
        // quantity 1, and carries any notes reused from an earlier scan of the same EAN.
        val scannedItem = ScannedItem()
        scannedItem.itemsToVerifyGuid = this.itemsToVerifyGuid
        scannedItem.scannedCode =  this.scannedCode
        scannedItem.quantity = 1f
        scannedItem.scannedQuantity = 1f
        scannedItem.matchedScan = MatchedScan()
        scannedItem.matchedScan?.isLocal = true
        scannedItem.matchedScan?.isProcessed = true
        scannedItem.matchedScan?.quantity = 1f
        scannedItem.notes = this.notes
        scannedItem.createdAt = Date()

        return scannedItem
    }

    /**
     * A notes entry has no code and a scanned quantity of 0 against a quantity of 1;
     * reportScanedItemSaving compares these two as a manual correction.
     */
    private fun createScannedItemForNotes(notes : String) : ScannedItem {
        val scannedItem = ScannedItem()
        scannedItem.itemsToVerifyGuid = this.itemsToVerifyGuid
        scannedItem.scannedCode =  null
        scannedItem.notes = notes
        scannedItem.quantity = 1f
        scannedItem.scannedQuantity = 0f
        scannedItem.matchedScan = MatchedScan()
        scannedItem.matchedScan?.isLocal = true
        scannedItem.matchedScan?.isProcessed = true
        scannedItem.matchedScan?.quantity = 1f
        scannedItem.createdAt = Date()

        return scannedItem
    }

    /**
     * Links the entry to the item to verify guid from the bundle and stores the name, with an
     * empty code rather than null.
     */
    private fun createScannedItemForItemsWithoutEan() : ScannedItem {
        val scannedItem = ScannedItem()
        scannedItem.itemsToVerifyGuid = this.itemsToVerifyGuid
        scannedItem.itemGuid = this.itemToVerifyGuid
        scannedItem.itemName = this.name
        scannedItem.scannedCode =  ""
        scannedItem.quantity = 1f
        scannedItem.scannedQuantity = 1f
        scannedItem.matchedScan = MatchedScan()
        scannedItem.matchedScan?.isLocal = true
        scannedItem.matchedScan?.isProcessed = true
        scannedItem.matchedScan?.quantity = 1f
        scannedItem.notes = this.notes
        scannedItem.createdAt = Date()

        return scannedItem
    }

    /**
     * Finalizes the pending scan with lot, formatted expiry and duration, ties its matched scan to
     * the scan's guids, and records the code type and source. It then clears the pending state and
     * saves on a new thread, which updates the scan when its guid already exists and inserts it
     * otherwise, reloads the rows and calls back with the saved scan on that thread.
     */
    fun acceptScann(expiryDate : String, lot: String, onComplectionListener : (scannedItem : ScannedItem?) -> Unit ) {
        this.updateScannedItem(expiryDate, lot)

        if (this.scannedItem != null) {
            scannedItem?.lotNumber = lot
            scannedItem?.expiryDate = DateFormatterHelper.instance.formatYearMonthDayToOSOZEdiFormat(expiryDate)
            scannedItem?.duration = this.timeOfActivity
            if (scannedItem?.matchedScan != null) {
                scannedItem!!.matchedScan!!.itemsToVerifyGuid = scannedItem!!.itemsToVerifyGuid
                scannedItem!!.matchedScan!!.scannedItemGuid = scannedItem!!.scannedItemGuid
                scannedItem!!.matchedScan!!.isLocal = true
                scannedItem!!.matchedScan!!.isProcessed = true
            }
            // Notes and without-EAN scans also get "Ean", because canIncreaseAmount is true for
            // them.
            scannedItem!!.scannedCodeType = if (this.canIncreaseAmount) "Ean" else "DataMatrix"
            scannedItem!!.scannedCodeSource = if(this.isCameraScannerVisible) "Kamera" else "Skaner"

            // The scan is captured before the reset because the background thread saves this
            // instance while the fields are cleared and edit mode is left at once, so a new scan
            // can start right away.
            val savedScannedItem = this.scannedItem!!
            this.resetScannedItem()
            this.isEditModeEnabled = false

            Thread(Runnable {
                val scannedItemDao = ScannedItemDao()
                savedScannedItem.duration = this.timeOfActivity
                if(savedScannedItem.scannedItemGuid != null && scannedItemDao.isExist(savedScannedItem.scannedItemGuid!!)) {
                    scannedItemDao.updateScannedItem(savedScannedItem, true)
                } else {
                    scannedItemDao.insertScannedItem(savedScannedItem)
                }
                scannedItemDao.close()
                this.startLoader()

                onComplectionListener(savedScannedItem)
            }).start()

            // Timing is stopped, which posts the elapsed time, and restarted so the next scan is
            // timed from here.
            this.stopTrackTime()
            this.startTrackTime()

            // Runs on the caller's thread while the save thread may still be running; it relies on
            // lotNumber having been set above, because it dereferences it with !!.
            this.reportScanedItemSaving(savedScannedItem)
        } else {
            // With no pending scan there is nothing to save, and the callback gets null
            // synchronously.
            this.resetScannedItem()
            this.isEditModeEnabled = false
            this.startLoader()

            onComplectionListener(null)
        }
    }

    fun resetScannedItem() {
        this.scannedItem = null
        this.scannedCode = ""
    }

    /**
     * Returns early when lot and formatted expiry are unchanged. Otherwise it looks up the item to
     * verify by EAN, lot and expiry, links the pending scan and its matched scan to that item,
     * selects its row (or the scan's own identifier row when none matches), and refreshes the
     * total and the rows.
     */
    fun updateScannedItem(expiryDate: String, lotNumber: String) {
        val formattedExpiryDate = DateFormatterHelper().formatYearMonthDayToOSOZEdiFormat(expiryDate)

        if (this.scannedItem?.lotNumber == lotNumber && this.scannedItem?.expiryDate == formattedExpiryDate) {
            return
        }

        val itemToVerifyDao = ItemToVerifyDao()
        val item = if (ean.value.isNullOrBlank().not()) itemToVerifyDao.getItemToVerify(this.itemsToVerifyGuid,
                this.ean.value!!, lotNumber, DateFormatterHelper().formatYearMonthDayToOSOZEdiFormat(expiryDate)) else null

        if (this.scannedItem?.matchedScan != null) {
            scannedItem!!.matchedScan!!.itemToVerifyGuid = item?.guid
        }
        this.scannedItem?.deliveryGuid = item?.deliveryGuid
        this.scannedItem?.itemBlozNumber = item?.blozNumber
        this.scannedItem?.expiryDate = formattedExpiryDate
        this.scannedItem?.lotNumber = lotNumber

        if (item != null) {
            this.selectedRows.clear()
            this.selectedRows.add(item.guid!!)
        } else if (this.scannedItem != null) {
            this.selectedRows.clear()
            this.selectedRows.add(this.scannedItem!!.identifierGuid!!)
        }

        itemToVerifyDao.close()

        this.setupSumQuantity()
        this.startLoader()
    }

    /**
     * Takes the lot, expiry and delivery from the Lot's first item, with the expiry already in
     * document format; the selection changes only when the pending scan has a matched scan.
     */
    fun updateScannedItem(lot : Lot) {
        var item : ItemToVerify? = null
        if (this.scannedItem?.matchedScan != null) {
            item = lot.items.first()
            scannedItem!!.matchedScan!!.itemToVerifyGuid = item?.guid
        }
        this.scannedItem?.lotNumber = lot.items.first().lotNumber
        this.scannedItem?.expiryDate = lot.items.first().expiryDate
        this.scannedItem?.deliveryGuid = lot.items.first().deliveryGuid

        if (item != null) {
            this.selectedRows.clear()
            this.selectedRows.add(item.guid!!)
        }

        this.setupSumQuantity()
        this.startLoader()
    }

    /**
     * Ignored when no scan is pending; otherwise the scan and its matched scan get the same
     * quantity, so the total and rows agree.
     */
    fun updateScannedItemQuantity(value : Float) {
        if (this.scannedItem != null) {
            this.scannedItem?.quantity = value
            this.scannedItem?.matchedScan?.quantity = value
            this.setupSumQuantity()
            this.startLoader()
        }
    }
    //endregion

    //region ItemDetails handling
    fun selectRow(row: ItemDetailsListRow) {
        // Toggles the row's item guid in the selection. Rows without an item guid only reload the
        // list.
        if (row.itemToVerifyGuid != null && this.selectedRows.contains(row.itemToVerifyGuid!!)) {
            this.selectedRows.remove(row.itemToVerifyGuid!!)
            this.startLoader()
            return
        }

        if (row.itemToVerifyGuid != null) {
            this.selectedRows.add(row.itemToVerifyGuid!!)
        }
        this.startLoader()
    }

    /**
     * Empty codes and GTIN codes skip parsing and are always allowed; a Data Matrix is checked
     * with ScannedCodeHelper only when it carries a serial number.
     */
    fun canProcessCode(scannedCode: String): Boolean {
        var result = true

        var DataMatrixObject : Gs1DataMatrixObject? = null
        if (!GTIN.isGTIN(scannedCode) && scannedCode.count() > 0) {
            DataMatrixObject = Gs1DataMatrixParser().parse(scannedCode)
        }
        if (DataMatrixObject?.sn.isNullOrBlank() || ScannedCodeHelper().canProcessCode(this.itemsToVerifyGuid, scannedCode)) {
            result = true
        } else {
            result = false
        }

        return result
    }

    /**
     * Clears the notes and the selection before rebuilding in edit mode, so no notes or highlight
     * from the previous code carry over.
     */
    fun updateScannedCode(code: String) {
        this.isScannedItemWithCode = true
        notes = null
        this.selectedRows.clear()
        this.scannedCode = code

        setupViewModel(code, true)
    }

    /**
     * Drops the pending scan without saving; the total then counts only saved scans.
     */
    fun cancelEdition() {
        this.scannedItem = null
        this.scannedCode = ""
        this.setupSumQuantity()
        this.startLoader()
    }

    /**
     * Only scan rows with a creation time and a matched scan are corrected; for any other row the
     * callback never runs. On success the callback runs before the total and the rows refresh.
     */
    fun removeScannedRow(row: ItemDetailsListRow, onComplection: () -> Unit) {
        if (row.rowType == ItemDetailsListRowType.SCAN && row.getCreateAt() != null && row.matchedScan != null) {
            ScannedItemHelper().makeCorrectScannedItem(row.matchedScan!!) {
                onComplection()
                this.setupSumQuantity()
                this.startLoader()
            }
        }
    }

    /**
     * Collects the matched scans for the current EAN, notes or displayed name, then corrects each
     * one. The completion counter runs down once per correction, so with 3 scans the callback
     * fires after the third; with none it fires at once.
     */
    fun removeAllScannedItems(onComplection: () -> Unit) {
        val matchedScanDao = MatchedScanDao()
        var matchedScan : List<MatchedScan> = listOf()

        when (this.getScanType()){
            ScannedCodeType.CODE -> matchedScan = matchedScanDao.matchedScansForEan(this.itemsToVerifyGuid, this.ean.value ?: "")
            ScannedCodeType.NOTES -> matchedScan = matchedScanDao.matchedScansForUnrelatedScannedItem(this.itemsToVerifyGuid, this.notes!!, this.getScanType())
            ScannedCodeType.WITHOUT_EAN -> matchedScan = matchedScanDao.matchedScansForUnrelatedScannedItem(this.itemsToVerifyGuid, this.itemName.value ?: "", this.getScanType())
            else -> {}
        }
        matchedScanDao.close()

        val scannedItemHelper = ScannedItemHelper()
        // completion runs once every correction has finished
        var counter = matchedScan.size
        if (counter == 0) {
            onComplection()
            this.setupSumQuantity()
            this.startLoader()
        }
        matchedScan.forEach { match ->
            scannedItemHelper.makeCorrectScannedItem(match) {
                counter -= 1
                if (counter <= 0) {
                    onComplection()
                    this.setupSumQuantity()
                    this.startLoader()
                }
            }
        }
    }

    /**
     * Raises the pending quantity by 1 and mirrors it to the matched scan; unlike
     * updateScannedItemQuantity, it does not reload the rows.
     */
    fun increaseQuanity() {
        val quantity = (this.scannedItem?.quantity ?: 0f) + 1f
        this.scannedItem?.quantity = quantity
        this.scannedItem?.matchedScan?.quantity = quantity
        this.scannedItemQuantity.postValue(NumberFormatterHelper.instance.formatFloat(quantity))
        this.setupSumQuantity()
    }

    /**
     * Never goes below zero. For example, 3 becomes 2, 0.5 becomes 0, and with no pending scan the
     * display shows 0.
     */
    fun decreaseQuanity() {
        val quantity = (this.scannedItem?.quantity ?: 0f)
        val newValue = -1f
        if (this.scannedItem?.quantity != null && (this.scannedItem!!.quantity!! - 1f) >= 0) {
            val value = quantity + newValue
            this.scannedItem?.quantity = value
            this.scannedItem?.matchedScan?.quantity = value
            this.setupSumQuantity()
            this.scannedItemQuantity.postValue(NumberFormatterHelper.instance.formatFloat(value))
        } else {
            this.scannedItem?.quantity = 0f
            this.scannedItem?.matchedScan?.quantity = 0f
            this.setupSumQuantity()
            this.scannedItemQuantity.postValue(NumberFormatterHelper.instance.formatFloat(0f))
        }
    }

    /**
     * Codes outside the known ordinals are treated as a scanned code.
     */
    fun getScanType() : ScannedCodeType {
        when (code_type) {
            0 -> return ScannedCodeType.CODE
            1 -> return ScannedCodeType.NOTES
            2 -> return ScannedCodeType.WITHOUT_EAN
        }
        return ScannedCodeType.CODE
    }
    //endregion

    fun reportScanedItemSaving(scannedItem : ScannedItem) {
        // Sends telemetry for a saved scan: its source, final and scanned quantities, whether
        // their whole-number parts differ (1 scanned against 3 final gives true, 1 against 1.5
        // gives false) and the duration. A lot number longer than 25 characters adds the lot, the
        // code, and whether the lot equals the lot field.
        val applicationInsightApi = AOWApplication.appInstance?.applicationInsightApi
        val itemsToVerifyDao = ItemsToVerifyDao()
        val itemsToVerify  = itemsToVerifyDao.getByGuid(this.itemsToVerifyGuid)
        itemsToVerifyDao.close()
        val customValue = ApplicationInsightCustomValueHelper().commonValues(itemsToVerify)

        customValue["SposobSkanowania"] = scannedItem.scannedCodeSource ?: ""
        customValue["KoncowaIlosc"] = scannedItem.quantity.toString() ?: "0"
        customValue["IloscZeskanowana"] = scannedItem.scannedQuantity.toString()
        customValue["KorektaReczna"] = (scannedItem.scannedQuantity?.toInt() != scannedItem.quantity?.toInt()).toString()
        customValue["Czas"] = scannedItem.duration.toString()
        if (scannedItem.lotNumber!!.count() > 25) {
            customValue["ZaDlugiNumerSerii"] = true.toString()
            if (scannedItem.lotNumber != null && scannedItem.lotNumber == this.lot.value) {
                customValue["SeriaZeskanowana"] = true.toString()
            } else {
                customValue["SeriaZeskanowana"] = false.toString()
            }
            customValue["NumerSerii"] = scannedItem.lotNumber ?: ""
            customValue["ZeskanowanyKod"] = scannedItem.scannedCode ?: ""
        }

        if (applicationInsightApi != null) {
            applicationInsightApi.sendStatisticDiagnostic(ApplicationFunctionality.Scaner,
                ApplicationOperation.ScanPosition, itemsToVerifyGuid, itemsToVerify?.docInfo?.clientId, customValue)
        }
    }

    override fun startTrackTime() {
        super.startTrackTime()
    }

    /**
     * Removing the forever observer here is the only release of the shared items response.
     */
    override fun onCleared() {
        itemResponseObserver?.let { itemResponse?.removeObserver(it) }
        super.onCleared()
    }

    /**
     * Posts the time that passed during the base stop as an Int. For example, timeOfActivity of
     * 1000 before and 4500 after posts 3500.
     */
    override fun stopTrackTime() {
        val startTimeInMilis = this.timeOfActivity
        super.stopTrackTime()
        val endTimeInMilis = this.timeOfActivity - startTimeInMilis
        AOWApplication.appInstance?.commonObservables?.timeOfActivityForDocument?.postValue(endTimeInMilis.toInt())
    }

    /**
     * Writes the current selection, guids, EAN, code type and pending scan into the bundle, then
     * builds the rows in a GlobalScope coroutine and posts them. Because postValue is used, the
     * method can be called from the save threads too.
     */
    fun startLoader() {
        var args = this.getBundle()
        if (args == null) {
            args = Bundle()
        }
        args!!.putSerializable("selectedRows", this.selectedRows.toTypedArray())
        args!!.putString("itemsToVerifyGuid", this.itemsToVerifyGuid)
        args!!.putString("ean", this.ean.value ?: "")
        args!!.putInt("codeType", this.code_type)
        args!!.putSerializable("scannedItem", this.scannedItem)
        args!!.putSerializable("itemToVerifyGuid", this.itemToVerifyGuid)
        args!!.putString("code", this.getBundle()?.getString("code"))

        GlobalScope.launch {
            val layoutLoader = ItemDetailsListLoader(args!!)
            this@ItemDetaisViewModel.getRows().postValue(layoutLoader.loadData())
        }
    }

    fun getItemsToVerifyGuid() : String {
        return itemsToVerifyGuid
    }
}
