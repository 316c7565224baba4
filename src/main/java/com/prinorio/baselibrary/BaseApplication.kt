/*
 * Application subclass that, on creation, stores itself in the companion instance, then fills
 * ScreenInfo.instance and passes itself to Foreground.init.
 */
package com.prinorio.baselibrary

import android.app.Application

import com.prinorio.baselibrary.ext.DelegatesExt
import com.prinorio.baselibrary.util.Foreground
import com.prinorio.baselibrary.util.ScreenInfo

open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before Foreground.init, which receives this instance; BaseConstant's default
        // arguments also read it.
        instance = this
        ScreenInfo.instance = ScreenInfo.initialScreenInfo(this)
        Foreground.init(instance)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    companion object {
        var instance: BaseApplication by DelegatesExt.notNullSingleValue()
    }
}
