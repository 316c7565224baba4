/*
 * Wraps one OkHttp client and a Retrofit BaseApi bound to the module's host, and exposes GET, form
 * POST and download calls as RxJava Observables. Construction builds the client with a dispatching
 * interceptor, creates the API, then registers the module's interceptor. Later registrations still
 * take effect, because the interceptor map is read on every request. GET and POST go through
 * compose, which moves the call to a new thread and unwraps the body. The file download streams
 * bytes through the shared client and reports integer percentages, while the companion helpers use
 * fresh clients of their own.
 */
package com.prinorio.baselibrary

import android.support.annotation.NonNull
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.prinorio.baselibrary.ext.DelegatesExt
import com.prinorio.baselibrary.module.ModuleHelper
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.HashMap
import java.util.LinkedHashMap
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit

class ApiManager constructor(module: ModuleHelper) {
    /**
     * Assigned once in init from the Retrofit instance; every instance GET, POST and URL download
     * goes through it.
     */
    internal var baseApi: BaseApi by DelegatesExt.notNullSingleValue()
    var gson: Gson = Gson()
    /**
     * Maps a regex URL pattern to its interceptor. registerInterceptor replaces the whole map
     * using plus, so registering a pattern again overwrites the earlier entry.
     */
    private var interceptors: Map<String, Interceptor> = HashMap()
    private var client: OkHttpClient? = null
    private var retrofit: Retrofit? = null

    init {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(object : Interceptor {
                    // Hands the request to the registered interceptor only when exactly one URL pattern matches.
                    override fun intercept(chain: Interceptor.Chain?): okhttp3.Response? {
                        val url = chain?.request()?.url()?.url().toString()
                        val resultMap = LinkedHashMap<String, Interceptor>()
                        for ((key, value) in interceptors) {
                            if (key.toRegex().matches(url)) {
                                resultMap[key] = value
                            }
                        }
                        // With zero matches, or two or more, the request proceeds untouched, so
                        // overlapping patterns cancel each other for that URL.
                        return if (resultMap.size == 1) {
                            resultMap.values.first().intercept(chain)
                        } else {
                            chain?.proceed(chain.request())
                        }
                    }
                })
                .build()
        retrofit = Retrofit.Builder()
                .baseUrl(module.host)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
        // Created after retrofit because it depends on it. The module interceptor is registered
        // last, which still works because the dispatcher reads the map only when a request runs.
        baseApi = retrofit!!.create(BaseApi::class.java)
        registerInterceptor(module.interceptor)
    }

    fun registerInterceptor(interceptor: Pair<String, Interceptor>) {
        interceptors += interceptor
    }

    /**
     * Subscribes on a new thread and unwraps the body. A non-2xx Response has a null body, which
     * RxJava's map rejects, so the stream ends in an error.
     */
    val compose: (Observable<Response<ResponseBody>>) -> Observable<ResponseBody> = { it ->
        it
                .subscribeOn(Schedulers.newThread())
                .map { it.body() }
    }

    val rxPost: (String, Map<String, String>) -> Observable<ResponseBody> = { path, params ->
        baseApi
                .rxPost(path, params)
                .compose(this.compose)
    }

    fun rxDownload(@NonNull url: String): Observable<ResponseBody> {
        return baseApi
                .rxGet(url)
                .map { it.body() }
    }

    /**
     * Emits 0 first, then each new percentage as bytes are written, and completes at end of
     * stream. The listener gets the server-suggested name and may return another target; returning
     * null keeps toFile. It runs synchronously on the subscribing thread, through the shared
     * client, so registered interceptors apply.
     */
    fun rxDownload(url: String, toFile: File, listener: (String) -> File?): Observable<Int> {
        var downLoadFile = toFile
        return Observable.create { sub ->
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                val response = client!!
                        .newCall(Request.Builder().url(url).build())
                        .execute()

                if (response.isSuccessful) {
                    // The server may suggest a file name; the listener decides where it goes.
                    val fileName = response.header("Content-Disposition")
                    if (fileName != null) {
                        // Strips the "attachment;filename=" prefix (a space after the semicolon and
                        // quotes allowed) and keeps only the last path segment, so
                        // "attachment; filename=\"a/b.apk\"" gives "b.apk".
                        val name = lastPathSegment(fileName.replace(Regex("^attachment;\\s*filename="), "").trim('"'))
                        if (name.isNotEmpty() && name != "." && name != "..") {
                            downLoadFile = listener(name) ?: toFile
                        }
                    }
                    input = response.body()!!.byteStream()
                    val tlength = response.body()!!.contentLength()
                    output = FileOutputStream(downLoadFile)
                    // The buffer holds 1 KB per read; read returns -1 at end of stream.
                    val data = ByteArray(1024)
                    sub.onNext(0)
                    var total: Long = 0
                    var count = input!!.read(data)
                    var lastpercent = 0
                    while (count != -1) {
                        total += count.toLong()
                        // For example, tlength 2048 and total 1024 gives 50. Since total only
                        // grows, each percent is emitted at most once.
                        // An unknown length (-1) reports 0 until the end.
                        val percent = if (tlength > 0) (100 * total / tlength).toInt() else 0
                        Log.d(javaClass.simpleName, "tlength:" + tlength + ",total:" + total + ",percent:" + percent)
                        output.write(data, 0, count)
                        if (lastpercent != percent) sub.onNext(percent)
                        lastpercent = percent
                        count = input.read(data)
                    }
                    sub.onComplete()
                    output.flush()
                    output.close()
                    input.close()
                } else {
                    // An error status ends the download with an error; closing frees the connection.
                    response.close()
                    sub.onError(IOException("HTTP " + response.code()))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Network and file errors are logged and delivered as onError. The finally block
                // then closes whichever streams were opened.
                sub.onError(e)
            } finally {
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    output?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    val rxGet: (String, Map<String, String>) -> Observable<ResponseBody> = { path, params ->
        baseApi.rxGet(path, params).compose(this.compose)
    }

    /**
     * Keeps the text after the last '/' or '\', so "dir\x.apk" gives "x.apk" and a header name
     * cannot name another directory.
     */
    private fun lastPathSegment(name: String): String {
        return name.substringAfterLast('/').substringAfterLast('\\').trim()
    }

    @Throws(UnsupportedEncodingException::class)
    private fun toQueryString(params: Map<String, String>): String {
        // Joins keys, URL-encoded as UTF-8, with '&': {"q":"x","p":"2"} gives "q=x&p=2", and a key
        // "a b" becomes "a+b".
        val sb = StringBuilder()
        params.keys.forEach {
            if (!sb.isEmpty()) {
                sb.append('&')
            }
            sb.append(URLEncoder.encode(it, "UTF-8")).append('=').append(params[it])
        }
        val s = sb.toString()
        Log.d(ApiManager::class.java.simpleName, s)
        return s
    }


    companion object {
        /**
         * Builds a new client with no registered interceptors, unlike the instance calls. An
         * exception thrown by execute inside Observable.create reaches subscribers as onError.
         */
        fun simpleGet(url: String): Observable<String> {
            return Observable.create<String> { sub ->
                val build = Request.Builder().url(url).get().build()
                val okHttpClient = OkHttpClient.Builder().build()
                val response = okHttpClient.newCall(build).execute()
                sub.onNext(response.body()?.string())
                sub.onComplete()
            }.subscribeOn(Schedulers.newThread())
        }

        /**
         * Sends params as a form body; a null map posts an empty form. Like simpleGet, it runs on
         * a new thread with a fresh client.
         */
        fun simplePost(url: String, params: Map<String, String>?): Observable<String> {
            return Observable.create<String> { sub ->
                val formBuilder = FormBody.Builder()
                if (params != null) {
                    for (k in params.keys) {
                        formBuilder.add(k, params[k])
                    }
                }
                val build = Request.Builder().url(url).post(formBuilder.build()).build()
                val okHttpClient = OkHttpClient.Builder().build()
                val response = okHttpClient.newCall(build).execute()

                val string = response.body()?.string()
                sub.onNext(string)
                sub.onComplete()
            }.subscribeOn(Schedulers.newThread())
        }
    }

    /**
     * createInstance must run before CookieSyncManager.getInstance. The cookie is stored for the
     * Retrofit base URL, so WebViews loading that host send it.
     */
    fun setCookie(cookie: String) {
        CookieSyncManager.createInstance(BaseApplication.instance)
        val cookieManager = CookieManager.getInstance()
        if (cookieManager != null) {
            cookieManager.setCookie(retrofit!!.baseUrl().url().toString(), cookie)
            CookieSyncManager.getInstance().sync()
        }
    }

    interface DownloadCallBack {
        fun loadCompleted(json: String)
        fun loadFail(throwable: Throwable)
    }
}
