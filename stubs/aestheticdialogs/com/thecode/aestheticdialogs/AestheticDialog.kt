// Stand-in for AestheticDialogs (com.thecode.aestheticdialogs), which Maven Central does not serve:
// only the toaster-style dialog that DialogHelper and LotLengthCheckConsumer build.
package com.thecode.aestheticdialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

class AestheticDialog {

    /**
     * Builds and shows a small dialog on [activity] with the title over the message, in the
     * colour of [type]. A click on it runs the listener when one is set, else closes it.
     * Every [style] is drawn as the toaster, the only one used.
     */
    class Builder(private val activity: Activity, style: DialogStyle, private val type: DialogType) {
        private var title = ""
        private var message = ""
        private var gravity = Gravity.TOP
        private var animation: DialogAnimation? = null
        private var listener: OnDialogClickListener? = null
        private var dialog: Dialog? = null

        fun setTitle(title: String): Builder = apply { this.title = title }

        fun setMessage(message: String): Builder = apply { this.message = message }

        fun setGravity(gravity: Int): Builder = apply { this.gravity = gravity }

        fun setAnimation(animation: DialogAnimation): Builder = apply { this.animation = animation }

        fun setOnClickListener(listener: OnDialogClickListener): Builder = apply { this.listener = listener }

        fun show() {
            // Warnings are amber with dark text; errors and infos take white text.
            val (background, text) = when (type) {
                DialogType.ERROR -> Color.rgb(0xC6, 0x28, 0x28) to Color.WHITE
                DialogType.WARNING -> Color.rgb(0xFF, 0xB3, 0x00) to Color.BLACK
                DialogType.INFO -> Color.rgb(0x15, 0x65, 0xC0) to Color.WHITE
            }
            val padding = (16 * activity.resources.displayMetrics.density).toInt()
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                setBackgroundColor(background)
                addView(TextView(activity).apply {
                    this.text = title
                    setTextColor(text)
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(activity).apply {
                    this.text = message
                    setTextColor(text)
                })
                setOnClickListener {
                    val clickListener = listener
                    if (clickListener != null) clickListener.onClick(this@Builder) else dismiss()
                }
            }
            val shown = Dialog(activity)
            shown.requestWindowFeature(Window.FEATURE_NO_TITLE)
            shown.setContentView(content)
            shown.setCanceledOnTouchOutside(true)
            shown.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            shown.window?.setGravity(gravity)
            dialog = shown
            shown.show()
            if (animation == DialogAnimation.SLIDE_RIGHT) {
                content.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left))
            }
        }

        fun dismiss() {
            dialog?.dismiss()
            dialog = null
        }
    }
}

enum class DialogStyle { TOASTER }

enum class DialogType { ERROR, WARNING, INFO }

/** SLIDE_RIGHT slides the dialog in from the left edge. */
enum class DialogAnimation { SLIDE_RIGHT }

interface OnDialogClickListener {
    fun onClick(dialog: AestheticDialog.Builder)
}
