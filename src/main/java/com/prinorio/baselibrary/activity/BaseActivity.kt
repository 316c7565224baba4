/*
 * Base activity that, on creation, turns on the translucent status bar and creates a
 * SystemBarTintManager for subclasses. It pairs each startActivity and finish with slide
 * transitions and reports resume and pause to MobclickAgent. Subclasses must call super in these
 * overrides to keep that behavior.
 */
package com.prinorio.baselibrary.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.prinorio.baselibrary.R
import com.prinorio.baselibrary.util.SystemBarTintManager
import com.umeng.analytics.MobclickAgent

open class BaseActivity : AppCompatActivity() {

    protected open var mSystemBarTintManager: SystemBarTintManager? = null

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected fun setTranslucentStatus(on: Boolean) {
        val win = window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        if (on) {
            // Setting with or and clearing with and-not leaves every other window flag untouched.
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // Reassigning the attributes makes the window apply the change.
        win.attributes = winParams
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTranslucentStatus(true)
        mSystemBarTintManager = SystemBarTintManager(this)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Runs after super so the pair of animation resources applies to the transition just
        // started.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out2)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_left_in2, R.anim.slide_right_out)
    }

    public override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    public override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {

        val DEFAULT_REQUEST_CODE = 1005
    }

}
