/*
 * Builds and shows the app's dialogs: toaster-style error, warning and info popups from the
 * AestheticDialog library (most of which also play a tone), AppCompat OK and yes/no alert dialogs,
 * text-entry dialogs and progress dialogs. The public OK and yes/no methods pass their arguments
 * to private create methods that configure an AlertDialog.Builder, then show the result and return
 * it. The getTextDialog overloads fill in defaults and all end in the full overload, which
 * inflates an EditText layout, builds and shows the dialog, and keeps the positive button
 * clickable only while the text is longer than the minimum. In both text dialogs, one shared click
 * listener copies the typed text into the caller's ResultValue, hides the soft keyboard and then
 * forwards the click to the caller's yes or no listener. A Ref is created empty and filled with
 * the dialog before it is shown, so listeners built before the dialog existed can still reach it.
 */
package pl.selvalor.ks_aow.common.helper

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog

import com.thecode.aestheticdialogs.AestheticDialog
import com.thecode.aestheticdialogs.DialogAnimation
import com.thecode.aestheticdialogs.DialogStyle
import com.thecode.aestheticdialogs.DialogType
import com.thecode.aestheticdialogs.OnDialogClickListener

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.common.Ref
import pl.selvalor.ks_aow.common.ResultValue

/**
 * Holds no state of its own; every call builds a new dialog, so one instance can be reused for any
 * number of dialogs.
 */
class DialogHelper {

    /**
     * Shows a centered error toaster that slides in from the right, then starts the error tone at
     * once without waiting for the popup to close.
     */
    fun showErrorDialog(title: String, message: String, activity: Activity) {
        AestheticDialog.Builder(activity, DialogStyle.TOASTER, DialogType.ERROR)
            .setTitle(title)
            .setMessage(message)
            .setGravity(Gravity.CENTER)
            .setAnimation(DialogAnimation.SLIDE_RIGHT)
            .show()
        ToneGeneratorHelper().startErrorTone()
    }

    /**
     * Same error toaster and tone as the other overload, with closeCallbak attached as the
     * dialog's click listener so the caller learns when the popup is closed.
     */
    fun showErrorDialog(
        title: String,
        message: String,
        closeCallbak: OnDialogClickListener,
        activity: Activity
    ) {
        AestheticDialog.Builder(activity, DialogStyle.TOASTER, DialogType.ERROR)
            .setTitle(title)
            .setMessage(message)
            .setGravity(Gravity.CENTER)
            .setAnimation(DialogAnimation.SLIDE_RIGHT)
            .setOnClickListener(closeCallbak)
            .show()
        ToneGeneratorHelper().startErrorTone()
    }


    /**
     * Warning counterpart of showErrorDialog: a centered toaster sliding in from the right,
     * followed by the warning tone.
     */
    fun showWarningDialog(title: String, message: String, activity: Activity) {
        AestheticDialog.Builder(activity, DialogStyle.TOASTER, DialogType.WARNING)
            .setTitle(title)
            .setMessage(message)
            .setGravity(Gravity.CENTER)
            .setAnimation(DialogAnimation.SLIDE_RIGHT)
            .show()
        ToneGeneratorHelper().startWarrningTone()
    }


    /**
     * Same warning toaster and tone, with closeCallbak attached so the caller is notified when the
     * popup is closed.
     */
    fun showWarningDialog(
        title: String,
        message: String,
        closeCallbak: OnDialogClickListener,
        activity: Activity
    ) {
        AestheticDialog.Builder(activity, DialogStyle.TOASTER, DialogType.WARNING)
            .setTitle(title)
            .setMessage(message)
            .setGravity(Gravity.CENTER)
            .setAnimation(DialogAnimation.SLIDE_RIGHT)
            .setOnClickListener(closeCallbak)
            .show()
        ToneGeneratorHelper().startWarrningTone()
    }

    /**
     * Shows a centered info toaster that slides in from the right; this overload plays no tone.
     */
    fun showInfoDialog(title: String, message: String, activity: Activity) {
        AestheticDialog.Builder(activity, DialogStyle.TOASTER, DialogType.INFO)
            .setTitle(title)
            .setMessage(message)
            .setGravity(Gravity.CENTER)
            .setAnimation(DialogAnimation.SLIDE_RIGHT)
            .show()
    }

    /**
     * Same info toaster, with closeCallbak attached as its click listener.
     */
    fun showInfoDialog(
        title: String,
        message: String,
        closeCallbak: OnDialogClickListener,
        activity: Activity
    ) {
        AestheticDialog.Builder(activity, DialogStyle.TOASTER, DialogType.INFO)
            .setTitle(title)
            .setMessage(message)
            .setGravity(Gravity.CENTER)
            .setAnimation(DialogAnimation.SLIDE_RIGHT)
            .setOnClickListener(closeCallbak)
            .show()
        ToneGeneratorHelper().startErrorTone()
    }

    /**
     * Short form of the yes/no dialog that always passes true for cancellable, so Back or a touch
     * outside can dismiss it.
     */
    fun showDialogYesNo(
        context: Context,
        caption: String?,
        message: String?,
        clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?
    ): AlertDialog? {
        return showDialogYesNo(context, caption, message, true, clickListenerYes, clickListenerNo)
    }

    /**
     * Builds the one-button dialog, shows it and returns it, so the caller can dismiss it later.
     */
    fun showDialogOk(
        context: Context,
        caption: String?,
        message: String?,
        cancellable: Boolean,
        captionOk: String?,
        clickListenerOk: DialogInterface.OnClickListener?
    ): AlertDialog? {
        val dialog: AlertDialog? = createDialogOk(context, caption, message, cancellable, captionOk, clickListenerOk)
        dialog?.show()
        return dialog
    }

    /**
     * Builds the yes/no dialog with the standard Yes and No captions, shows it and returns the
     * shown instance.
     */
    fun showDialogYesNo(
        context: Context, caption: String?, message: String?, cancellable: Boolean,
        clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?
    ): AlertDialog? {
        val dialog = createDialogYesNo(
            context, caption, message, cancellable, clickListenerYes, clickListenerNo
        )
        dialog?.show()
        return dialog
    }

    /**
     * Configures an AlertDialog with a title, a message, a cancel rule and one positive button,
     * and returns it unshown; the caller decides when it is shown.
     */
    private fun createDialogOk(
        context: Context,
        caption: String?,
        message: String?,
        cancellable: Boolean,
        captionOk: String?,
        clickListenerOk: DialogInterface.OnClickListener?
    ): AlertDialog? {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(caption)
            .setMessage(message)
            .setCancelable(cancellable)
            .setPositiveButton(captionOk, clickListenerOk)

        return builder.create()
    }

    /**
     * Looks up the Yes and No captions from string resources so they follow the device language,
     * then passes them to the overload that takes explicit captions.
     */
    private fun createDialogYesNo(
        context: Context, caption: String?, message: String?, cancellable: Boolean,
        clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?
    ): AlertDialog? {
        val captionYes = context.resources.getString(R.string.btn_yes)
        val captionNo = context.resources.getString(R.string.btn_no)
        return createDialogYesNo(
            context, caption, message, cancellable, captionYes, captionNo,
            clickListenerYes, clickListenerNo
        )
    }

    /**
     * Puts Yes in the positive slot and No in the negative slot; each listener receives the
     * matching DialogInterface button constant.
     */
    private fun createDialogYesNo(
        context: Context, caption: String?, message: String?, cancellable: Boolean,
        captionYes: String?, captionNo: String?,
        clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?
    ): AlertDialog? {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(caption)
            .setMessage(message)
            .setCancelable(cancellable)
            .setPositiveButton(captionYes, clickListenerYes)
            .setNegativeButton(captionNo, clickListenerNo)

        return builder.create()
    }


    /**
     * Fills in a default of 10 for maxLines; minStringLenght defaults to 0, so any non-empty text
     * enables OK.
     */
    fun getTextDialog(
        context: Context,
        title: String?,
        message: String?,
        inputType: Int,
        cancelable: Boolean,
        clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?,
        editText: ResultValue<String?>?,
        maxStringLenght: Int,
        minStringLenght: Int = 0
    ): AlertDialog {
        return getTextDialog(
            context,
            title,
            message,
            inputType,
            10,
            cancelable,
            clickListenerYes,
            clickListenerNo,
            editText,
            maxStringLenght,
            minStringLenght
        )
    }


    /**
     * Passes no extra input filter; only the length cap from maxStringLenght can still be applied.
     */
    fun getTextDialog(
        context: Context,
        title: String?,
        message: String?,
        inputType: Int,
        maxLines: Int,
        cancelable: Boolean,
        clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?,
        editText: ResultValue<String?>?,
        maxStringLenght: Int,
        minStringLenght: Int
    ): AlertDialog {
        return getTextDialog(
            context,
            title,
            message,
            inputType,
            null,
            maxLines,
            cancelable,
            clickListenerYes,
            clickListenerNo,
            editText,
            maxStringLenght,
            minStringLenght
        )
    }


    /**
     * Builds, shows and returns the text-entry dialog. The EditText is set up before the dialog
     * exists, and the OK-button gating is attached after show(), because the buttons can only be
     * looked up once the dialog has been shown.
     */
    fun getTextDialog(
        context: Context, title: String?, message: String?, inputType: Int, inputFilter: InputFilter?, maxLines: Int,
        cancelable: Boolean, clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?, editText: ResultValue<String?>?, maxStringLenght: Int, minStringLenght: Int
    ): AlertDialog {

        // Empty holder that receives the dialog later; the listeners below read it when they run,
        // not when they are created.
        val alertDialog: Ref<AlertDialog> = Ref<AlertDialog>()
        val inflater =
            context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent because AlertDialog.Builder.setView attaches the view itself.
        val view: View = inflater.inflate(R.layout.dialog_edit_text, null)

        val text = view.findViewById<View>(R.id.edit_text) as EditText
        // Selects the whole preset text on focus, so typing replaces it instead of appending to
        // it.
        text.setSelectAllOnFocus(true)
        text.maxLines = maxLines
        // Prefills the field from the caller's ResultValue; a null holder leaves the layout's
        // initial text in place.
        if (editText != null) {
            text.setText(editText.get())
        }
        // An inputType of 0 keeps whatever input type the layout declares.
        if (inputType != 0) {
            text.inputType = inputType
        }
        // Installs the caller's filter now; the block at the end may replace this array with one
        // that also holds a length cap.
        if (inputFilter != null) {
            text.filters = arrayOf(inputFilter)
        }

            // One listener serves both buttons. It saves the text into editText before hiding the
            // keyboard and forwarding, so the caller's listener can already read the new value.
            val listener: DialogInterface.OnClickListener =
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (editText != null)
                        editText.set(text.text.toString())
                    // The dialog is taken from the Ref because the dialog did not exist yet when
                    // this listener was created.
                    closeSoftKeyboard(alertDialog.get())
                    // Only the positive and negative buttons are forwarded; any other value of
                    // which is ignored.
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> if (clickListenerYes != null) {
                            clickListenerYes.onClick(dialog, which)
                        }
                        DialogInterface.BUTTON_NEGATIVE -> if (clickListenerNo != null) {
                            clickListenerNo.onClick(dialog, which)
                        }
                    }
                }
            }

        // Cancelling with Back or a touch outside skips the click listener, so the keyboard has to
        // be hidden here too. The text is not copied into editText on cancel.
        val cancelListener: DialogInterface.OnCancelListener =
            object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface) {
                    closeSoftKeyboard(alertDialog.get())
                }
            }


        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        builder.setTitle(title)
            .setMessage(message)
            .setView(view)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.btn_ok, listener)
            .setNegativeButton(R.string.btn_cancel, listener).setOnCancelListener(cancelListener)

        val dialog = builder.create()

        val window = dialog.window
        // Asks for the soft keyboard to open with the dialog. The !! assumes create() has given
        // the dialog a window; if it has not, this throws.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // Must come before show() and before any click, or closeSoftKeyboard would receive null
        // and do nothing.
        alertDialog.set(dialog)

        dialog.show()
        text.requestFocus()

        val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The button is clickable only while the text is longer than minStringLenght. With a
        // minimum of 0, one character is enough; with a minimum of 3, "abc" leaves it unclickable.
        // Only clickability and alpha change; the button stays enabled.
        button.isClickable = text.text.length > minStringLenght
        // Alpha is the only visual cue of the gate. Since the button stays enabled, a tap on an
        // unclickable button simply does nothing.
        button.alpha =
            if (button.isClickable) CommonConsts.alphaForEnable else CommonConsts.alphaForDisable
        // Checks the length again after every edit. For example, with a minimum of 2, typing a
        // third character makes OK clickable and deleting it makes OK unclickable again.
        text.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) {
                // A null editable counts as length 0, which keeps the button unclickable for any
                // minimum of 0 or more.
                button.isClickable = (editable?.length ?: 0) > minStringLenght
                button.alpha =
                    if (button.isClickable) CommonConsts.alphaForEnable else CommonConsts.alphaForDisable
            }

            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // nothing to do
            }

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // nothing to do
            }
        })

        // A positive maximum replaces the filters with the caller's filter (if any) plus a length
        // cap. For example, 20 caps input at 20 characters, while 0 or less leaves the earlier
        // filters untouched.
        if (maxStringLenght > 0)
            text.filters = listOfNotNull(inputFilter, InputFilter.LengthFilter(maxStringLenght)).toTypedArray()

        // The dialog is returned already shown, so callers use the return value to dismiss it or
        // read its state.
        return dialog
    }


    /**
     * Follows the same steps as the full getTextDialog but also takes a dismiss listener and
     * returns the EditText instead of the dialog. The caller can read or change the text but
     * cannot reach the dialog through the return value.
     */
    fun showTextDialog(
        context: Context, title: String?, message: String?, inputType: Int, inputFilter: InputFilter?, maxLines: Int,
        cancelable: Boolean, clickListenerYes: DialogInterface.OnClickListener?,
        clickListenerNo: DialogInterface.OnClickListener?,
        dismissListener: DialogInterface.OnDismissListener?, editText: ResultValue<String?>?, maxStringLenght: Int, minStringLenght: Int
    ): EditText {
        // Filled before show() for the same reason as in getTextDialog: the listeners reach the
        // dialog only through this holder.
        val alertDialog: Ref<AlertDialog> = Ref<AlertDialog>()
        val inflater: LayoutInflater =
            context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_edit_text, null)
        val text: EditText = view.findViewById<View>(R.id.edit_text) as EditText
        text.setSelectAllOnFocus(true)
        text.maxLines = maxLines
        if(editText!=null) {
            text.setText(editText.get())
        }
        if (inputType != 0) {
            text.inputType = inputType
        }
        if (inputFilter != null) {
            text.filters = arrayOf(inputFilter)
        }
        // Same shared listener as in getTextDialog: it stores the text, hides the keyboard, then
        // forwards the positive or negative click.
        val listener: DialogInterface.OnClickListener =
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if(editText!=null)
                        editText.set(text.getText().toString())
                    closeSoftKeyboard(alertDialog.get())
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> if (clickListenerYes != null) {
                            clickListenerYes.onClick(dialog, which)
                        }
                        DialogInterface.BUTTON_NEGATIVE -> if (clickListenerNo != null) {
                            clickListenerNo.onClick(dialog, which)
                        }
                    }
                }
            }

        val cancelListener: DialogInterface.OnCancelListener =
            object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface) {
                    closeSoftKeyboard(alertDialog.get())
                }
            }


        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        // Unlike getTextDialog, this also registers dismissListener, which lets the caller react
        // however the dialog closes, since the dialog itself is not returned.
        builder.setTitle(title)
            .setMessage(message)
            .setView(view)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.btn_ok, listener)
            .setNegativeButton(R.string.btn_cancel, listener)
            .setOnCancelListener(cancelListener)
            .setOnDismissListener(dismissListener)

        val dialog = builder.create()

        val window = dialog.window
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        alertDialog.set(dialog)

        // Shown before getButton so the positive button exists when it is looked up.
        dialog.show()
        val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // OK starts unclickable unless the preset text is longer than minStringLenght.
        button.isClickable = text.text.length > minStringLenght
        button.alpha =
            if (button.isClickable) CommonConsts.alphaForEnable else CommonConsts.alphaForDisable
        text.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) {
                button.isClickable = (editable?.length ?: 0) > minStringLenght
                button.alpha =
                    if (button.isClickable) CommonConsts.alphaForEnable else CommonConsts.alphaForDisable
            }

            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // nothing to do
            }

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // nothing to do
            }
        })

        // Same length cap as in getTextDialog: the caller's filter is kept and a LengthFilter is
        // added only when the maximum is positive.
        if (maxStringLenght > 0)
            text.filters = listOfNotNull(inputFilter, InputFilter.LengthFilter(maxStringLenght)).toTypedArray()

        // Focus is requested last here, after the filters are in place, so the whole preset text
        // gets selected on focus.
        text.requestFocus()

        return text
    }


    /**
     * Hides the soft keyboard that belongs to the dialog's focused view; a null dialog does
     * nothing.
     */
    fun closeSoftKeyboard(
        dlg: AppCompatDialog?
    ) {
        if (dlg != null) {
            try {
                val imm = dlg.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Either !! throws when the dialog has no window or no focused view; the catch
                // below turns that into a no-op.
                imm.hideSoftInputFromWindow(dlg.window!!.currentFocus!!.windowToken, 0)
            } catch (e: Exception) {
                // ignored: nothing to hide when the dialog has no focused view
            }
        }
    }

    /**
     * Progress dialogs are built from the given context alone and need no DialogHelper instance.
     */
    companion object {


        /**
         * Returns an unshown, non-cancellable dialog showing the given message, so only code that
         * holds it can close it. The caller must show and dismiss it.
         */
        fun progressDialog(message: String, context: Context): Dialog {
            val dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            view.findViewById<TextView>(R.id.messageTextView).text = message
            dialog.setContentView(view)
            dialog.setCancelable(false)
            // The transparent window background leaves only the inflated layout's own drawing
            // visible instead of the default dialog frame.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }


        /**
         * Returns a new AOWDialog built from message and context; nothing else is done with it
         * here.
         */
        fun progressLineDialog(message: String, context: Context): AOWDialog {
            return  AOWDialog (message, context)
        }
    }
}
