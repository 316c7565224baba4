package com.prinorio.coremodule.fragment

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.prinorio.baselibrary.fragment.BaseWebViewFragment
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.coremodule.CoreModuleApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLDecoder

open class DownloadWebFragment : BaseWebViewFragment() {

    override fun initWebView() {
        super.initWebView()
        mWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Each download keeps its own file, so a second one started meanwhile changes nothing here.
            var realFile: File? = File.createTempFile(pageName, "download")
            val disposable = object : DisposableObserver<Int>() {
                override fun onComplete() {
                    reviewFile(realFile)
                }

                override fun onNext(t: Int) {
                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                    realFile?.delete()
                    ToastUtil.show("预览失败")
                }
            }
            // Resolves the target file from the decoded real name; an already existing file is opened directly
            CoreModuleApi.ApiManager.rxDownload(url, realFile!!) {
                // A null or empty name yields null, which is also what this lambda hands back to
                // rxDownload.
                realFile = if (TextUtils.isEmpty(it)) null else resolveInDir(downDir, URLDecoder.decode(it!!, "utf-8"))
                if (realFile != null && realFile!!.exists()) {
                    // Disposing this download's observer, not the others, keeps onComplete from opening
                    // the file a second time; the bytes go to the temporary file, not over this one.
                    // It opens on the main thread, where a failure can show its toast.
                    disposable.dispose()
                    AndroidSchedulers.mainThread().scheduleDirect { reviewFile(realFile, false) }
                    return@rxDownload null
                }
                realFile
            }.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(disposable)
            compositeDisposable.add(disposable)
        }
    }

    private fun resolveInDir(dir: File, name: String): File? {
        val target = File(dir, name)
        val basePath = dir.canonicalPath + File.separator
        // Appending the separator makes sibling folders that share the prefix (e.g. "Download2")
        // fail the check; canonical paths also turn "../x" names that leave the directory into a
        // null result.
        return if (target.canonicalPath.startsWith(basePath)) target else null
    }

    internal fun reviewFile(file: File?, downloaded: Boolean = true) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            intent.data = Uri.fromFile(file)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // A file just downloaded that no app can open is removed; one that was there is kept.
            if (downloaded) file?.delete()
            ToastUtil.show("无法打开附件")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops download callbacks from opening or deleting files after the view is gone.
        compositeDisposable.clear()
    }
}
