/*
 * Wraps the cost module's remote calls. Each method builds form parameters, posts them through the
 * shared ApiManager, and either returns the body as a string or parses it with Gson into a
 * BaseResult. Session state lives in three preference-backed strings. login writes fuser on
 * success, and the task lists send it. documentList and quotaList send userName instead. The
 * interceptor, which applies to URLs matching the host pattern, attaches the stored cookie to
 * requests and replaces it with whatever cookie the server sets.
 */
package com.prinorio.cost

import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.ext.DelegatesExt
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.cost.entity.DocumentList
import com.prinorio.cost.entity.UserInfo
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

object CostModuleApi {

    /**
     * The host can be overridden through a JVM system property; the interceptor's URL pattern is
     * built from it.
     */
    internal val HOST = System.getProperty("prinorio.cost.host", "http://app-host.example/")

    internal var ApiManager: ApiManager by DelegatesExt.notNullSingleValue()

    val cookieCacheName: String = CostModule.name + "Cookie"

    private var cookie: String by Preference(cookieCacheName, "", CostModule.name)

    private var userName: String by Preference("userName", "", CostModule.name)

    private var fuser: String by Preference("fuser", "", CostModule.name)

    // Sends the stored session cookie and keeps the one the server sets
    val mInterceptor = Pair<String, Interceptor>("$HOST" + "sshuser_zmtfygk/[^\\s]*", Interceptor { chain ->
        var response: Response
        // The stored cookie is read once per request, so one request sees a single consistent
        // value.
        val cacheCookie = cookie
        var request: Request = chain.request()
        // While no cookie is stored, requests go out without a Cookie header.
        if (cacheCookie.isNotEmpty()) {
            request = chain.request().newBuilder().addHeader("Cookie", cacheCookie).build()
        }
        response = chain.proceed(request)
        // A missing Set-Cookie header becomes an empty string, so the stored cookie is kept.
        val tmpCookie = response.header("Set-Cookie") ?: ""
        if (tmpCookie.isNotEmpty()) {
            // The new cookie is persisted and also handed to ApiManager, so both hold the same
            // value.
            cookie = tmpCookie
            ApiManager.setCookie(cookie)
        }
        response
    })

    fun login(userName: String, password: String): Single<Boolean> {
        val params = mapOf("command" to "login", "fuserName" to userName, "fuserPassword" to password)
        // The response body may be null, so it is read with a safe call and becomes a nullable
        // string.
        return ApiManager.rxPost("sshuser_zmtfygk/apploginAction\u0021Applogin.action", params)
                .map { it?.string() }
                .map { jsonStr ->
                    val type = object : TypeToken<BaseResult<UserInfo>>() {} .type
                    // A null body makes the non-null assertion throw, and the stream then emits
                    // that error.
                    ApiManager.gson.fromJson<BaseResult<UserInfo>>(jsonStr!!, type)
                }
                .map {
                    it.apply {
                        // Only code 1 counts as success; then fuser is stored, and any missing
                        // data on that path throws.
                        if (code == 1) {
                            fuser = data!!.userDetail!!.fuser!!
                        }
                    }.code == 1
                }
                .singleOrError()
    }

    fun logout() {
        // The call is fire-and-forget: it runs on a new thread and its result is discarded.
        ApiManager.rxPost("sshuser_zmtfygk/applogoutAction\u0021Applogout.action", mapOf("command" to "logout"))
                .subscribeOn(Schedulers.newThread())
                .subscribe()
    }

    fun documentList(page: Int, pagesize: Int): Observable<BaseResult<DocumentList>> {
        val params = mapOf(
                "Command" to "danjulist",
                "fuserName" to userName,
                "page" to page.toString(),
                "pagesize" to pagesize.toString())
        return ApiManager.rxPost("sshuser_zmtfygk/alllistAction\u0021Alllist.action", params)
                .map { it?.string() }
                .map { jsonStr ->
                    val type = object : TypeToken<BaseResult<DocumentList>>() {} .type
                    ApiManager.gson.fromJson<BaseResult<DocumentList>>(jsonStr!!, type)
                }
    }

    /**
     * The body is returned as a raw string, not parsed.
     */
    fun quotaList(): Observable<String?> {
        val params = mapOf("Command" to "gerenedu", "fuserName" to userName)
        return ApiManager.rxPost("sshuser_zmtfygk/eduAction\u0021Educhaxun.action", params)
                .map { it?.string() }
    }

    /**
     * If no page size is given, 20 is sent.
     */
    fun todoTaskList(page: Int, pageSize: Int = 20): Single<String?> {
        val params = mapOf("Command" to "daibanrenwu",
                "fuser" to fuser,
                "page" to page.toString(),
                "pagesize" to pageSize.toString())
        return ApiManager.rxPost("sshuser_zmtfygk/shenpiAction!Alllist.action", params)
                .map { it?.string() }
                .singleOrError()
    }

    /**
     * This parses the same way as documentList but returns a Single that requires exactly one
     * emission.
     */
    fun doneTaskList(page: Int, pagesize: Int): Single<BaseResult<DocumentList>> {
        val params = mapOf("Command" to "yibanrenwu",
                "fuser" to fuser,
                "page" to page.toString(),
                "pagesize" to pagesize.toString())
        return ApiManager.rxPost("sshuser_zmtfygk/yibanrenwuAction!YiBanAlllist.action", params)
                .map { it?.string() }
                .map { jsonStr ->
                    val type = object : TypeToken<BaseResult<DocumentList>>() {} .type
                    ApiManager.gson.fromJson<BaseResult<DocumentList>>(jsonStr!!, type)
                }.singleOrError()
    }

}
