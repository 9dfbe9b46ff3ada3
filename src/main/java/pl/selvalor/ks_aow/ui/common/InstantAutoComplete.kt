package pl.selvalor.ks_aow.ui.common

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

// this custom class will provide AutoCompleteTextView instant dropdown on focus
class InstantAutoComplete : AppCompatAutoCompleteTextView {

    constructor(context: Context) :
            super(context)

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle)

    /**
     * Always true, so the threshold is ignored and even empty text is filtered, letting the
     * dropdown open before anything is typed.
     */
    override fun enoughToFilter(): Boolean {
        return true
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused) {
            // show suggestions for the current text as soon as the view gains focus
            if (filter != null) {
                // Key code 0 because no key press caused this filtering.
                performFiltering(text, 0)
            }
        }
    }

}
