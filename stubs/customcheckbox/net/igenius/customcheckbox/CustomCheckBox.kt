// Stand-in for net.igenius:customcheckbox's CustomCheckBox, which Maven Central does not serve: a
// checkable view drawn as an outlined box that is filled green while checked.
package net.igenius.customcheckbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * performClick flips isChecked before the view's own click handling; setting the value it already
 * has does nothing, so the listener hears only real changes, and the box sits inside the padding,
 * inset by half the stroke.
 */
class CustomCheckBox : View {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(checkBox: CustomCheckBox?, isChecked: Boolean)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var listener: OnCheckedChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** A change, from code or from a click, is told to the listener. */
    var isChecked: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            listener?.onCheckedChanged(this, value)
        }

    init {
        isClickable = true
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        isChecked = !isChecked
        return super.performClick()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = 2 * resources.displayMetrics.density
        val left = paddingLeft + stroke / 2
        val top = paddingTop + stroke / 2
        val right = width - paddingRight - stroke / 2
        val bottom = height - paddingBottom - stroke / 2
        if (isChecked) {
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(0x2E, 0x7D, 0x32)
            canvas.drawRect(left, top, right, bottom, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = if (isChecked) Color.rgb(0x2E, 0x7D, 0x32) else Color.GRAY
        canvas.drawRect(left, top, right, bottom, paint)
    }
}
