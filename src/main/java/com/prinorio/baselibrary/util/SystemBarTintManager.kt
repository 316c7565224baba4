package com.prinorio.baselibrary.util

import android.app.Activity

/**
 * Holds the activity whose status bar BaseActivity made translucent. It tints nothing itself; the
 * title bar of each screen shows through.
 */
class SystemBarTintManager(val activity: Activity)
