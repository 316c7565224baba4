package com.prinorio.baselibrary.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A plain LinearLayout for layouts (the title bar, the gesture screen's root).
 */
class FixedLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
