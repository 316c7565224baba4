package com.prinorio.baselibrary.util

import com.prinorio.baselibrary.BaseApplication

object DensityUtil {
    /**
     * dp to px with the application's display density, rounded: 10dp at density 2.75 gives 28.
     */
    fun dip2px(dp: Float): Int = (dp * BaseApplication.instance.resources.displayMetrics.density + 0.5f).toInt()
}
