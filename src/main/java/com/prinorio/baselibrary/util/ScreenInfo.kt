/*
 * Captures display metrics once from the WindowManager into a holder whose setters are private, so
 * values are set only inside initialScreenInfo. Width is always stored as the shorter pixel side
 * and height as the longer one, whatever the orientation at call time. initialScreenInfo builds
 * and returns a new object but does not assign the companion's instance; callers do that.
 */
package com.prinorio.baselibrary.util

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.prinorio.baselibrary.ext.DelegatesExt

class ScreenInfo private constructor() {
    fun getScreenWidth(): Int {
        return screenWidth
    }

    private fun setScreenWidth(screenWidth: Int) {
        this.screenWidth = screenWidth
    }

    fun getScreenHeight(): Int {
        return screenHeight
    }

    private fun setScreenHeight(screenHeight: Int) {
        this.screenHeight = screenHeight
    }

    fun getScreenDensity(): Float {
        return screenDensity
    }

    private fun setScreenDensity(screenDensity: Float) {
        this.screenDensity = screenDensity
    }

    fun getScreenDensitydpi(): Int {
        return screenDensitydpi
    }

    private fun setScreenDensitydpi(screenDensitydpi: Int) {
        this.screenDensitydpi = screenDensitydpi
    }

    private var screenWidth = 0
    private var screenHeight = 0
    private var screenDensity: Float = 0.toFloat()
    private var screenDensitydpi = 0
    private var screenWidthDip: Int = 0
    private var screenHeightDip: Int = 0

    companion object {

        private val TAG = ScreenInfo::class.java.getSimpleName()
        var instance: ScreenInfo by DelegatesExt.notNullSingleValue()

        fun initialScreenInfo(context: Context): ScreenInfo {
            val screenInfo = ScreenInfo()
            val dm = DisplayMetrics()
            val wm = context
                    .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.getDefaultDisplay()
                    .getMetrics(dm)
            //在部分界面,手机会运行为横屏,导致这两个数据有问题,进行设置
            val pixelW = dm.widthPixels
            val pixelH = dm.heightPixels
            // A landscape 1920x1080 display gives width 1080 and height 1920; equal sides take the
            // else branch with the same result.
            if (pixelH > pixelW) {
                screenInfo.setScreenWidth(pixelW)
                screenInfo.setScreenHeight(pixelH)
            } else {
                screenInfo.setScreenWidth(pixelH)
                screenInfo.setScreenHeight(pixelW)
            }

            screenInfo.setScreenDensity(dm.density)
            screenInfo.setScreenDensitydpi(dm.densityDpi)
            // Pixels divided by density, plus 0.5 and truncated, rounds to the nearest dip: 1080 /
            // 3.0 = 360, plus 0.5 is 360.5, giving 360. These use the raw widthPixels and
            // heightPixels, so unlike the pixel fields they follow the current orientation.
            screenInfo.screenWidthDip = (dm.widthPixels / screenInfo.getScreenDensity() + 0.5f).toInt()
            screenInfo.screenHeightDip = (dm.heightPixels / screenInfo.getScreenDensity() + 0.5f).toInt()
            return screenInfo
        }
    }
}
