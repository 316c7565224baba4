package com.prinorio.funds.fragment

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prinorio.baselibrary.fragment.BaseWebViewFragment
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.funds.FundsModuleApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLDecoder

class TodoWebFragment : BaseWebViewFragment() {

    override fun initWebView() {
        super.initWebView()
        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return when {
                    // Returning false lets the WebView go on loading while the host activity
                    // closes.
                    url?.endsWith("/list") == true -> {
                        activity.finish()
                        false
                    }
                    // Returning true stops the WebView from loading the link and downloads the
                    // attachment instead.
                    url?.contains(".fileId") == true -> {
                        showLoading()
                        val strList = url.split(".fileId")
                        val strResult = strList[1]
                        // Everything after the first ".fileId" is appended after "id". For
                        // example, ".../a.fileId=42" leads to "...download?id=42".
                        dowload("${FundsModuleApi.HOST}leasecore/api/fm/download?id$strResult")
                        true
                    }
                    else -> return false
                }
            }
        }
    }

    private fun dowload(url: String) {
        val publicDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A placeholder target, used until the server gives the real file name. Each download keeps
        // its own file, so a second one started meanwhile changes nothing here.
        var realFile: File? = File.createTempFile(pageName, "download")
        val disposable = object : DisposableObserver<Int>() {
            override fun onComplete() {
                reviewFile(realFile)
            }

            override fun onError(e: Throwable?) {
                e?.printStackTrace()
                realFile?.delete()
                ToastUtil.show("预览失败")
            }

            override fun onNext(t: Int?) {
            }

        }
        // The callback swaps realFile for a file named after the decoded server name inside the
        // public Downloads directory. It is null when the name is empty.
        FundsModuleApi.ApiManager.rxDownload(url, realFile!!) { realName ->

            realFile =
                if (TextUtils.isEmpty(realName)) null else fileInDirectory(
                    publicDirectory,
                    URLDecoder.decode(realName!!, "utf-8")
                )
            // An already downloaded file is opened directly and the running download is dropped
            if (realFile != null && realFile!!.exists()) {
                // Disposes this download alone; its bytes go to the placeholder, not over this file.
                // It opens on the main thread, where a failure can show its toast.
                disposable.dispose()
                AndroidSchedulers.mainThread().scheduleDirect { reviewFile(realFile, false) }
                return@rxDownload null
            }
            realFile
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(disposable)
        compositeDisposable.add(disposable)
    }

    private fun fileInDirectory(directory: File, name: String): File? {
        val file = File(directory, name)
        val basePath = directory.canonicalPath + File.separator
        // Returns null when the name resolves outside the directory. For example, "../x" leaves
        // Downloads.
        return if (file.canonicalPath.startsWith(basePath)) file else null
    }

    private fun reviewFile(file: File?, downloaded: Boolean = true) {
        hideLoading()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            intent.data = Uri.fromFile(file)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure a file just downloaded is deleted, so the next tap downloads it again; one
            // that was already there is kept.
            if (downloaded) file?.delete()
            ToastUtil.show("无法打开附件")
        }

    }

}
