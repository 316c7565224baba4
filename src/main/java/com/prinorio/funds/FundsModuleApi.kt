/*
 * Wraps the funds module's HTTP calls and its login session. login encrypts the password with
 * publicKey, posts the form, and on success stores that form in info so autoLogin can replay it
 * later. mInterceptor adds the stored cookies to matching requests, runs autoLogin and retries
 * once on a 401, and saves any Set-Cookie headers it receives. The list and repay methods each
 * send one request through ApiManager and decode the body with its Gson instance.
 */
package com.prinorio.funds

import android.util.Base64
import android.util.Log

import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.ext.DelegatesExt
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.funds.entity.ProjectInfo
import com.prinorio.funds.entity.RepayEntity
import com.prinorio.funds.entity.UserInfo

import com.google.gson.reflect.TypeToken

import io.reactivex.Single
import io.reactivex.observers.DefaultObserver

import java.net.URLEncoder
import java.security.PublicKey

import javax.crypto.Cipher

import okhttp3.Interceptor
import okhttp3.ResponseBody

import org.json.JSONObject

object FundsModuleApi {
    /**
     * Read from a system property when one is set, otherwise the default; the interceptor's URL
     * pattern and the request paths are built against it.
     */
    internal val HOST = System.getProperty("prinorio.funds.host", "https://app.service.example/")

    /**
     * Every request in this object goes through this instance, including the login that the
     * interceptor triggers.
     */
    internal var ApiManager by DelegatesExt.notNullSingleValue<ApiManager>()

    val cookieCacheName = FundsModule.name + "Cookie"

    /**
     * Holds the JSON of the last login form that was accepted, including the encrypted password,
     * and is kept under the module's preference name; an empty value means autoLogin has nothing
     * to replay.
     */
    private var info: String by Preference("info", "", FundsModule.name)

    /**
     * The persisted cookie set, which is sent on every intercepted request.
     */
    private var cookie: Set<String> by Preference(cookieCacheName, emptySet(), FundsModule.name)
    /**
     * In-memory copy of the last set pushed to ApiManager.setCookie, so the same cookies are not
     * pushed again; it starts empty, so the first non-empty Set-Cookie is always pushed.
     */
    private var cookieCache: Set<String> = emptySet()

    /**
     * A pair of a URL regex (the host plus "leasecore/" and any run of non-whitespace characters)
     * and the interceptor meant for URLs that match it.
     */
    val mInterceptor = "${HOST}leasecore/[^\\s]*" to Interceptor {
        var request = it.request()
        if (cookie.isNotEmpty()) {
            request = it.request()
                    .newBuilder()
                    .apply {
                        cookie.forEach {
                            addHeader("Cookie", it)
                        }
                    }
                    .build()
        }
        var response = it.proceed(request)
        // On 401 the request is retried at most once, and only if autoLogin returns true.
        if (response.code() == 401) {
            if (autoLogin()) {
                if (cookie.isNotEmpty()) {
                    // The retry is built again from the original request so that it carries the
                    // cookies stored after the re-login.
                    request = it.request()
                            .newBuilder()
                            .apply {
                                cookie.forEach {
                                    addHeader("Cookie", it)
                                }
                            }
                            .build()
                }
                // The 401 is closed first: the chain takes no new request while it is open.
                response.close()
                response = it.proceed(request)
            }
        }
        // A response with no Set-Cookie headers leaves the stored cookies as they are; a non-empty
        // set replaces them completely.
        val tmpCookie = response.headers("Set-Cookie").toSet()
        if (tmpCookie.isNotEmpty()) {
            cookie = tmpCookie
            if (cookie != cookieCache) {
                cookie.forEach {
                    ApiManager.setCookie(it)
                }
                cookieCache = cookie
            }
        }
        response
    }

    internal var publicKey: PublicKey? = null


    /**
     * 在android中也可以使用的加密方法:
     */
    fun encryptRSAToString(text: String): String {
        var strEncryInfoData = ""
        try {

            val cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            // On failure, including a null publicKey, the exception is printed and an empty string
            // is returned. As an example, a 128-byte ciphertext encodes to 172 Base64 characters,
            // which DEFAULT splits into lines.
            strEncryInfoData = String(Base64.encode(cipher.doFinal(text.toByteArray()), Base64.DEFAULT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Removes the line breaks that Base64.DEFAULT inserts, so the value fits into a single
        // form field.
        return strEncryInfoData.replace("(\\r|\\n)".toRegex(), "")
    }

    /**
     * Completes with true or false from authenticated; it fails if that flag is missing (the !!),
     * if the request fails, or if the stream does not emit exactly one item.
     */
    fun login(userName: String, pwd: String) = mapOf(
            "username" to userName,
            "password" to encryptRSAToString(pwd),
            "fromClient" to "2",
            "p_token" to FundsModule.name + "_" + userName
    ).run {
        ApiManager.rxPost("leasecore/api/login", this)
                .map { it?.string() }
                .map { ApiManager.gson.fromJson(it, UserInfo::class.java) }
                .map { it?.authenticated!! }
                .doOnNext {
                    if (it) {
                        // this is the form map, so what gets saved is the request that succeeded,
                        // with the password already encrypted, ready for autoLogin to resend.
                        info = ApiManager.gson.toJson(this)
                    } else {
                        // A rejected login clears the stored cookies.
                        cookie = mutableSetOf()
                    }
                }
                .singleOrError()
    }

    fun autoLogin(): Boolean {
        return if (info.isEmpty()) {
            Log.w("FundsModuleApi", "dont save info")
            false
        } else {
            (ApiManager.gson.fromJson(info, Map::class.java) as Map<String, String>)
                    .run {
                        // Sends the saved form unchanged, so autoLogin does not need publicKey.
                        toMutableMap()
                    }
                    .run {
                        // blockingFirst holds the calling thread until the login response arrives.
                        // When called from the interceptor, that thread is the one running the
                        // original request. A failed or flagless answer counts as false.
                        ApiManager.rxPost("leasecore/api/login", this)
                                .map { it?.string() }
                                .map { ApiManager.gson.fromJson(it, UserInfo::class.java) }
                                .map { it?.authenticated!! }
                                .doOnNext {
                                    if (it) {
                                        info = ApiManager.gson.toJson(this)
                                    } else {
                                        cookie = mutableSetOf()
                                    }
                                }.onErrorReturnItem(false).blockingFirst()
                    }
        }
    }

    fun logout() {
        // A fire-and-forget call: the response is ignored and errors are only printed.
        ApiManager.rxPost("leasecore/api/user/logout", mapOf(
                "p_token" to BaseConstant.acquireIdentity()
        )).subscribe(object : DefaultObserver<ResponseBody>() {
            override fun onComplete() {
            }

            override fun onNext(t: ResponseBody?) {

            }

            override fun onError(e: Throwable?) {
                e?.printStackTrace()
            }

        })
    }

    fun todoTaskList() = ApiManager.rxGet("leasecore/api/act/task/todo/app", mapOf())
            .map { it?.string() }
            .map {
                ApiManager.gson.fromJson<List<ProjectInfo>>(
                        it,
                        TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type)
            }
            .singleOrError()

    fun todoTaskListObservable() = ApiManager.rxGet("leasecore/api/act/task/todo/app", mapOf())
            .map { it?.string() }
            .map {
                ApiManager.gson.fromJson<List<ProjectInfo>>(
                        it,
                        TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type)
            }

    /**
     * The page numbers and page size are sent as strings among the query parameters.
     */
    fun flowList(page: Int, pageSize: Int, procDefKey: String) =
            mapOf("pageNo" to page.toString(),
                    "pageSize" to pageSize.toString(),
                    "procDefKey" to procDefKey).run {
                ApiManager.rxGet("leasecore/api/act/task/involvedProcess", this)
                        .map { it?.string() }
                        .map {
                            ApiManager.gson.fromJson<List<ProjectInfo>>(
                                    it,
                                    TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type)
                        }.singleOrError()

            }

    fun repayList() = ApiManager.rxGet("leasecore/api/fm/getRepayList", mapOf())
            .map { it?.string() }
            .map {
                ApiManager.gson.fromJson<List<RepayEntity>>(
                        it,
                        TypeToken.getParameterized(List::class.java, RepayEntity::class.java).type)
            }
            .singleOrError()


    /**
     * The values are URL-encoded before ApiManager receives them. optBoolean returns false when
     * "success" is missing or is not a boolean, while a body that is not JSON makes the Single
     * fail.
     */
    fun deleteRepay(receiptId: String, time: String): Single<Boolean> = ApiManager.rxPost("/leasecore/api/fm/updateAppInd", mapOf(
            "receiptId" to URLEncoder.encode(receiptId, "utf-8"),
            "time" to URLEncoder.encode(time, "utf-8")))
        .map { it?.string() }
        .map { JSONObject(it).optBoolean("success") }
        .singleOrError()

    /**
     * The same request as repayList, without singleOrError.
     */
    fun repayListObservable() = ApiManager.rxGet("leasecore/api/fm/getRepayList", mapOf())
            .map { it?.string() }
            .map {
                ApiManager.gson.fromJson<List<RepayEntity>>(
                        it,
                        TypeToken.getParameterized(List::class.java, RepayEntity::class.java).type)
            }

}
