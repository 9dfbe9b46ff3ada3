/*
 * Stateless Android helpers for finishing activities with a result, finding views (optionally
 * inside a parent group view), and setting their text, hint and visibility. Further helpers keep
 * the screen on, show or hide the soft keyboard, switch the system auto-rotation setting and
 * update a progress dialog's message. The finish overloads all end in
 * doFinishActivityWithResult(a, resultCode, resultData). The group-scoped lookups go through
 * findViewInGroupById, which finds the group first and then searches only inside it.
 */
package pl.selvalor.ks_aow.common.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

object ActivityHelper {

    private fun getInputManager(a: Activity): InputMethodManager {
        return a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    fun doFinishActivity(a: Activity) {
        a.finish()
    }

    fun doFinishActivityWithResultOk(a: Activity) {
        doFinishActivityWithResult(a, Activity.RESULT_OK, null)
    }

    fun doFinishActivityWithResultOk(a: Activity, resultData: Intent?) {
        doFinishActivityWithResult(a, Activity.RESULT_OK, resultData)
    }

    fun doFinishActivityWithResultCancel(a: Activity) {
        doFinishActivityWithResult(a, Activity.RESULT_CANCELED, null)
    }

    fun doFinishActivityWithResultCancel(a: Activity, resultData: Intent?) {
        doFinishActivityWithResult(a, Activity.RESULT_CANCELED, resultData)
    }

    /**
     * With no code given, this overload reports RESULT_OK.
     */
    fun doFinishActivityWithResult(a: Activity, resultData: Intent?) = doFinishActivityWithResult(a, Activity.RESULT_OK, resultData)

    /**
     * setResult must run before finish(), because a result set after finishing is not delivered to
     * the calling activity.
     */
    fun doFinishActivityWithResult(a: Activity, resultCode: Int, resultData: Intent? = null) {
        a.setResult(resultCode, resultData)
        a.finish()
    }

    /**
     * A missing id makes findViewById return null, so nothing changes and null is returned. Hiding
     * uses GONE, so the view also gives up its layout space.
     */
    fun setVisibility(activity: Activity,
                      viewResId: Int,
                      visible: Boolean): View? {
        val view: View? = activity.findViewById(viewResId)
        view?.run { visibility = if (visible) View.VISIBLE else View.GONE }
        return view
    }

    /**
     * Unlike the single-id overload, a missing group or child throws here, because
     * findViewInGroupById returns a non-null View.
     */
    fun setVisibility(activity: Activity,
                      groupViewResId: Int,
                      viewResId: Int,
                      visible: Boolean): View? {
        val view: View? = findViewInGroupById(activity, groupViewResId, viewResId)
        view?.run { visibility = if (visible) View.VISIBLE else View.GONE }
        return view
    }

    fun setVisibility(contentView: View,
                      groupViewResId: Int,
                      viewResId: Int,
                      visible: Boolean): View? {
        val view: View? = findViewInGroupById(contentView, groupViewResId, viewResId)
        view?.run { visibility = if (visible) View.VISIBLE else View.GONE }
        return view
    }

    /**
     * znajduje view o numerze 'viewResId' w grupie aktywności o numerze 'groupViewResId'
     */
    fun findViewInGroupById(activity: Activity,
                            groupViewResId: Int,
                            viewResId: Int): View {
        return activity.findViewById<View>(groupViewResId)
          .findViewById(viewResId)
    }

    fun setTextViewText(activity: Activity,
                        groupViewResId: Int,
                        viewResId: Int,
                        stringResId: Int): View {
        // Throws ClassCastException if the found view is not a TextView. The Int overload of
        // setText loads a string resource rather than printing the number.
        return (findViewInGroupById(activity, groupViewResId, viewResId) as TextView)
          .apply { setText(stringResId) }
    }

    fun setTextViewText(activity: Activity,
                        viewResId: Int,
                        text: String?): View {
        return (activity.findViewById<View>(viewResId) as TextView)
          .apply { setText(text) }
    }

    fun setTextViewText(activity: Activity,
                        groupViewResId: Int,
                        viewResId: Int,
                        text: String?): View {
        return (findViewInGroupById(activity, groupViewResId, viewResId) as TextView)
          .apply { setText(text) }
    }

    /**
     * znajduje view o numerze 'viewResId' w grupie aktywności o numerze 'groupViewResId'
     */
    fun findViewInGroupById(contentView: View,
                            groupViewResId: Int,
                            viewResId: Int): View {
        return contentView.findViewById<View>(groupViewResId)
          .findViewById(viewResId)
    }

    fun setTextViewText(contentView: View,
                        groupViewResId: Int,
                        viewResId: Int,
                        stringResId: Int): View {
        return (findViewInGroupById(contentView, groupViewResId, viewResId) as TextView)
          .apply { setText(stringResId) }
    }

    fun setTextViewText(contentView: View,
                        groupViewResId: Int,
                        viewResId: Int,
                        text: String?): View {
        return (findViewInGroupById(contentView, groupViewResId, viewResId) as TextView)
          .apply { setText(text) }
    }

    fun setTextViewHint(contentView: View,
                        groupViewResId: Int,
                        viewResId: Int,
                        text: String?): View {
        return (findViewInGroupById(contentView, groupViewResId, viewResId) as TextView).apply { hint = text }
    }

    fun setTextViewText(contentView: View, viewResId: Int, text: CharSequence?): View {
        return (contentView.findViewById<View>(viewResId) as TextView).apply { this.text = text }
    }

    fun setTextViewHint(contentView: View, viewResId: Int, text: CharSequence?): View {
        return (contentView.findViewById<View>(viewResId) as TextView).apply { hint = text }
    }

    /**
     * Also forces the view to VISIBLE, so a field hidden earlier through setVisibility shows again
     * with its new text.
     */
    fun displayTextViewAndSetText(
      contentView: View,
      groupViewResId: Int,
      viewResId: Int,
      text: String?): View {
        return (findViewInGroupById(contentView, groupViewResId, viewResId) as TextView)
          .apply { setText(text); visibility = View.VISIBLE }
    }

    fun setTextViewText(
      contentView: View,
      viewResId: Int,
      stringResId: Int): View {
        return (contentView.findViewById<View>(viewResId) as TextView)
          .apply { setText(stringResId) }
    }

    @JvmOverloads
    fun setKeepScreenOn(a: Activity, onlyIfPowerConnected: Boolean = false) {
        // With onlyIfPowerConnected true and power unplugged, nothing is added. Nothing in this
        // object clears the flag again. @JvmOverloads gives Java callers a one-argument form.
        if (!onlyIfPowerConnected || PowerHelper.isConnected(a)) a.window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    fun showSoftKeyboard(a: Activity, resId: Int) {
        // If the id is not found, the View? overload receives null and does nothing.
        showSoftKeyboard(a, a.findViewById(resId))
    }

    fun showSoftKeyboard(a: Activity, v: View?) {
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        v?.run { getInputManager(a).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun hideSoftKeyboard(a: Activity, resId: Int) {
        hideSoftKeyboard(a, a.findViewById(resId))
    }

    fun hideSoftKeyboard(a: Activity, v: View?) {
        v?.run { getInputManager(a).hideSoftInputFromWindow(v.windowToken, 0) }
    }

    /**
     * Context variant for callers that have a view but no Activity.
     */
    fun hideSoftKeyboard(c: Context, v: View?) {
        v?.apply {
            val imm = c.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    fun hideKeyboard(a: Activity?) {
        a?.run {
            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one, normally the main thread. Focus is read when the runnable fires 100 ms
            // later, not at call time. If nothing has focus then, nothing happens.
            Handler().postDelayed({
                currentFocus?.let { hideSoftKeyboard(this, it) }
            }, 100L)
        }
    }

    fun sleep(milisTime: Long) {
        // An interrupt is printed and the interrupted status set again, so the caller can tell the
        // sleep was cut short.
        try {
            Thread.sleep(milisTime)
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is InterruptedException) Thread.currentThread().interrupt()
        }
    }

    @SuppressLint("InlinedApi")
    fun autoChangeOrientationEnabled(context: Context, enabled: Boolean) {
        // 1 turns auto-rotation on and 0 locks it. Writing system settings needs the
        // WRITE_SETTINGS permission, otherwise a SecurityException is thrown.
        Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (enabled) 1 else 0)
    }

    /**
     * With an activity, the message is posted to the UI thread, so worker threads may call this.
     * Without one, it is set on the calling thread, which must then already be the UI thread. A
     * null dialog is ignored.
     */
    fun setProgressMessage(activity: Activity?, progressDialog: ProgressDialog?, message: String?) {
        progressDialog?.apply {
            if (activity != null) {
                activity.runOnUiThread { setMessage(message) }
            }
            else
                setMessage(message)
        }
    }

    /**
     * Finishes with the given code and no result data.
     */
    fun doFinishActivityWithResult(activity: Activity, resultCode: Int) {
        doFinishActivityWithResult(activity, resultCode, null)
    }
}
