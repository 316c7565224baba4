/*
 * Shows a single WebView as the fragment's whole content, loading the URL from the "url" argument
 * and styling the host activity's title bar from the "titleColor" and "navColor" arguments.
 * onCreateView styles the title bar and hands back the lazily built WebView. onViewCreated then
 * configures it through initWebView before loading, so settings and clients are in place for the
 * first page. Back presses walk the page history, page titles feed the activity title unless a
 * fixed "title" argument was given, and onDestroy destroys the view.
 */
package com.prinorio.baselibrary.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.prinorio.baselibrary.BaseApplication
import com.prinorio.baselibrary.R
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.util.BackCallback
import java.io.File

open class BaseWebViewFragment : BaseFragment(), BackCallback {

    /**
     * Fixed title from the "title" argument; when non-null it overrides every page title, both in
     * onReceivedTitle and in currentTitle.
     */
    private var mTitle: String? = null

    /**
     * Built on first access with the fragment's context, so it must first be touched after attach;
     * onCreateView is that first touch. Subclasses may override it to supply their own view.
     */
    protected open val mWebView: WebView by lazy { WebView(context) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupTitleBar()
        return mWebView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Configuration must come before loadUrl so JavaScript, storage and the clients apply to
        // the first page.
        initWebView()
        val url = arguments.getString("url")
        mTitle = arguments.getString("title")
        Log.d(javaClass.simpleName, url)
        mWebView.loadUrl(url)
    }

    private fun setupTitleBar() {
        if (activity is CommonFragmentActivity) {
            (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        }
        // getInt yields 0 when the key is absent, so 0 means the title text color is left
        // unchanged.
        val titleColor = arguments.getInt("titleColor")
        if (titleColor != 0) {
            val view = activity.findViewById(R.id.mainTitle) as TextView
            view.setTextColor(titleColor)
        }
        val titleBar = activity.findViewById<View>(R.id.main_titlebar)
        titleBar.visibility = View.VISIBLE
        // An absent "navColor" yields 0, which as a color int is fully transparent.
        titleBar.setBackgroundColor(arguments.getInt("navColor"))
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected open fun initWebView() {
        val settings = mWebView.settings
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // These two helpers are protected so a subclass overriding initWebView can still reuse
        // them.
        configureAppCache(settings)
        configureDOMStorage(settings)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Only update the title while the fragment is attached and shown
                if (activity != null && isVisible && !activity!!.isFinishing)
                    // The fixed title wins over the page's own title, so it stays the same through
                    // navigation.
                    activity!!.title = mTitle ?: title
            }
        }

        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false lets the WebView load every link itself rather than passing it
                // to another app.
                return false
            }
        }
    }

    protected fun configureAppCache(settings: WebSettings) {
        settings.setAppCacheEnabled(true)
        val cacheDir = BaseApplication.instance.getDir("cache", Context.MODE_PRIVATE).path
        ensureExistence(cacheDir)
        settings.setAppCachePath(cacheDir)
    }

    protected fun configureDOMStorage(settings: WebSettings) {
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        val dir = BaseApplication.instance.getDir("database", Context.MODE_PRIVATE).path
        settings.databasePath = dir
    }

    private fun ensureExistence(cacheDir: String) {
        val file = File(cacheDir)
        if (!file.exists()) {
            // Creates the directory with any missing parents; the result of mkdirs is ignored.
            file.mkdirs()
        }
    }

    override fun onDestroy() {
        // The WebView lives as long as the fragment, so it is released here.
        mWebView.destroy()
        super.onDestroy()
    }

    /**
     * Returns true only when there was history to go back to; false leaves the back press to the
     * caller.
     */
    override fun onBackPressed(): Boolean {
        var result = false
        if (mWebView.canGoBack()) {
            mWebView.goBack()
            activity!!.title = currentTitle
            result = true
        }
        return result
    }

    val currentTitle: String
        get() {
            var currentTitle = ""

            val forwardList = mWebView.copyBackForwardList()
            if (forwardList != null && forwardList.size > 1) {
                val lastItem = forwardList.getItemAtIndex(forwardList.currentIndex)
                if (lastItem != null) {
                    currentTitle = lastItem.title
                }
            }
            if (mTitle != null) {
                currentTitle = mTitle!!
            }

            return currentTitle
        }

}
