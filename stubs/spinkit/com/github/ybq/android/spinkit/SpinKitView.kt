// Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit), which Maven Central does
// not serve: a plain indeterminate progress view, shown and hidden by the main screen.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView : ProgressBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        isIndeterminate = true
    }
}
