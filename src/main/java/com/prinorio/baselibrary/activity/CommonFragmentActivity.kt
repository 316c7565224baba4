/*
 * Activity that shows the fragment named by its launch intent in a container under a title bar,
 * whose back icon routes to onBackPressed. push adds fragments from other intents, optionally on
 * the back stack, and pop is a back press. A weak reference to the first fragment lets it
 * intercept back presses when it implements BackCallback.
 */
package com.prinorio.baselibrary.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.ImageView
import android.widget.TextView

import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.R
import com.prinorio.baselibrary.util.BackCallback
import com.prinorio.baselibrary.widget.FixedLinearLayout

import java.lang.ref.WeakReference

/**
 * Common Fragment Activity
 */
open class CommonFragmentActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_fragment_activity_layout)
        initView()
    }

    protected open fun initView() {
        findViewById<ImageView>(R.id.mainIconLeft).setOnClickListener { onBackPressed() }
        val fragment = BaseConstant.fragmentFromIntent(intent);
        // Only this fragment is cached; fragments added by push never get the back callback.
        currentFragmentCache = WeakReference<Fragment>(fragment)
        // commitAllowingStateLoss lets the commit run even after state was saved, at the risk of
        // losing it on restore.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container,fragment).commitAllowingStateLoss()
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.mainTitle).text = title
    }

    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.mainTitle).setText(titleId)
    }

    override fun setTitleColor(textColor: Int) {
        findViewById<FixedLinearLayout>(R.id.main_titlebar).setBackgroundColor(textColor)
    }

    fun setCustomTitleColor(color:Int){
        findViewById<TextView>(R.id.mainTitle).setTextColor(color)
    }

    protected var currentFragmentCache: WeakReference<Fragment>? = null

    /**
     * A BackCallback returning true consumes the press; false, no callback, or a collected
     * fragment falls through to default handling.
     */
    override fun onBackPressed() {
        val fragment = currentFragmentCache?.get()
        if (fragment != null && fragment is BackCallback) {
            if (!fragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    public fun push(intent:Intent,addToBackStack:Boolean = false){
        if (!isFinishing) {
            val fragment =  BaseConstant.fragmentFromIntent(intent);
            val fragmentTransaction = supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment)
            // Without a back stack entry, default back handling does not remove this fragment on
            // its own.
            if (addToBackStack)
                fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commitAllowingStateLoss()
        }
    }
    public fun pop() {
        onBackPressed()
    }
}
