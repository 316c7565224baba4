package com.prinorio.coremodule.fragment

import android.webkit.WebView
import android.webkit.WebViewClient

class TodoWebFragment :DownloadWebFragment(){

    override fun initWebView() {
        super.initWebView()

        mWebView.webViewClient = object :WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // When navigation reaches a URL ending in "/list", the whole activity closes.
                // Returning false still lets the WebView load it.
                if (url.orEmpty().endsWith("/list")){
                    activity.finish()
                }
                return false
            }
        }
    }

}
