package com.prinorio.funds

import android.view.View
import android.widget.GridView
import android.widget.TextView

/** Steps of the funds module's screens shared by its tests. */
object FundsScreens {
    /** The count tile [position] of the root page's [grid] shows, or "" when it shows none. */
    fun badge(grid: GridView, position: Int): String =
            grid.getChildAt(position).findViewById<TextView>(R.id.unRead)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
}
