/*
 * Wraps the leasing back end's lbms endpoints as RxJava calls and keeps one login session alive
 * across them. login posts hashed credentials and, on success, stores the exact parameter map so
 * it can be replayed later. The interceptor attaches the saved cookie to matching requests and
 * stores any new Set-Cookie value. Each list query builds its paging and filter parameters and
 * passes the raw body through checkLogin, which logs in again from the stored map when the server
 * reports an expired session. The body is then parsed into a list of ProjectInfo, and autoLogin
 * can replay only what a successful login last saved.
 */
package com.prinorio.coremodule

import android.accounts.AuthenticatorException
import android.text.TextUtils

import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.ext.DelegatesExt
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.ext.RetryWithDelay
import com.prinorio.baselibrary.util.Hashing
import com.prinorio.coremodule.entity.ProjectInfo

import com.google.gson.reflect.TypeToken

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.observers.DefaultObserver

import java.net.URLEncoder

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

object CoreModuleApi {

    /**
     * Base URL for every relative path below, read once from the system property with the fixed
     * address as fallback; it also prefixes the interceptor's URL pattern.
     */
    internal val HOST = System.getProperty("prinorio.core.host", "http://leasing-portal.example/")

    /**
     * Every request here and the interceptor's cookie hand-off go through this client, so it must
     * be assigned before any of them runs.
     */
    internal var ApiManager: ApiManager by DelegatesExt.notNullSingleValue()

    /**
     * Preference key for the session cookie, prefixed with the module name so it stays apart from
     * other modules' keys.
     */
    val cookieCacheName = CoreModule.name + "Cookie"
    /**
     * JSON copy of the last successful login parameters; login and autoLogin write it, and
     * autoLogin reads it to replay the login. It is empty until a login succeeds.
     */
    private var info: String by Preference("info", "", CoreModule.name)
    /**
     * Session cookie sent by the interceptor; a failed login resets it to empty, which stops the
     * header from being added.
     */
    private var cookie: String by Preference(cookieCacheName, "", CoreModule.name)

    /**
     * Pairs a URL pattern with an interceptor; the pattern covers any path under lbms on HOST, so
     * login, logout and every query pass through it.
     */
    val mInterceptor: Pair<String, Interceptor> = HOST + "lbms/[^\\s]*" to object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // The header is attached only when a cookie is stored, so no empty Cookie header is
            // ever sent.
            val request = if (cookie.isNotEmpty()) chain.request().newBuilder()
                    .addHeader("Cookie", cookie).build()
            else chain.request()

            val response = chain.proceed(request)
            // A missing header maps to empty, so the stored cookie is kept when a response sets
            // none.
            val tmpCookie = response.header("Set-Cookie") ?: ""
            if (tmpCookie.isNotEmpty()) {
                // The preference is written first and then handed to the client, so the next
                // request picks up the newest session.
                cookie = tmpCookie
                ApiManager.setCookie(cookie)
            }

            return response
        }
    }

    // Logs in again with the saved credentials when the server reports an expired session
    private val checkLogin = { origin: Observable<ResponseBody> ->
        origin
                .map { t -> t.string() }
                .doOnNext { json ->
                    val noLogin = TextUtils.equals(json, "{\"error\":\"未登陆\",\"success\":false}")
                    // The expired session is detected only by an exact match on the whole body, so
                    // any change in spacing or field order in that reply skips the relogin.
                    if (noLogin) {
                        // autoLogin blocks this thread until the relogin answer arrives; a failed
                        // relogin also surfaces as an error at retryWhen.
                        if (!autoLogin()) throw AuthenticatorException()
                        // Logged in again: this try fails so that retryWhen makes the request again
                        throw AuthenticatorException("logged in again")
                    }
                }
                .retryWhen(RetryWithDelay(2, 100))
    }


    fun login(userName: String, pwd: String): Single<Boolean> {
        // The password is MD5-hashed twice; that hex string is what the server checks and what
        // info later stores, so info holds only the hash.
        val password = Hashing.md5(Hashing.md5(pwd))
        // v_token is the MD5 of a fixed prefix followed by the double-hashed password. p_token
        // joins the module name and the user, so module "M" and user "bob" give "M_bob".
        val params = mapOf(
                "loginName" to userName,
                "password" to password,
                "v_token" to Hashing.md5("d2VsY29tZSB0byBsYm1z$password"),
                "fromClient" to "2",
                "p_token" to CoreModule.name + "_" + userName
        )

        // Success requires the body to be exactly {"success":"true"}; any other text counts as
        // failure and clears the cookie, while success saves params for autoLogin. singleOrError
        // fails if the post emits nothing or more than one body.
        return ApiManager.rxPost("lbms/rbac/mLoginAction.do", params)
                .map { t -> t.string() }
                .map { json -> TextUtils.equals("{\"success\":\"true\"}", json) }
                .doOnNext { success ->
                    if (success) info = ApiManager.gson.toJson(params)
                    else cookie = ""
                }
                .singleOrError()
    }

    /**
     * Fire-and-forget: the body is ignored and errors are only printed, and neither the stored
     * cookie nor info is cleared here.
     */
    fun logout(username: String) {
        val params = mapOf(
                "userName" to username,
                "p_token" to BaseConstant.acquireIdentity()
        )
        ApiManager.rxPost("lbms/api/user/logout", params)
                .subscribe(object : DefaultObserver<ResponseBody>() {
                    override fun onComplete() {
                    }

                    override fun onNext(t: ResponseBody?) {
                    }

                    override fun onError(e: Throwable?) {
                        e?.printStackTrace()
                    }
                })
    }

    /**
     * Replays the stored map as-is, since it already carries the hashed password and tokens. It
     * blocks with blockingFirst and returns true only on the exact success body, updating info or
     * clearing the cookie as login does.
     */
    private fun autoLogin(): Boolean {
        // The unchecked cast relies on every stored value having been a String when login
        // serialized the map.
        val params = ApiManager.gson.fromJson(info, Map::class.java) as Map<String, String>
        return ApiManager.rxPost("lbms/rbac/mLoginAction.do", params)
                .map { t -> t.string() }
                .map { json -> TextUtils.equals("{\"success\":\"true\"}", json) }
                .doOnNext { success ->
                    if (success) info = ApiManager.gson.toJson(params)
                    else cookie = ""
                }
                .blockingFirst()
    }

    /**
     * Fetches the to-do list with a fixed operAtt and no paging; checkLogin has already turned the
     * body into a String before the parser sees it.
     */
    fun todoTaskList(): Single<List<ProjectInfo>> {
        return ApiManager.rxGet("lbms/pm/flow/mWorkList.do", mapOf("operAtt" to "todoTaskList"))
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    // TypeToken builds List<ProjectInfo> at run time, because List::class alone
                    // loses the element type and Gson would produce plain maps instead; for
                    // example "[]" parses to an empty list.
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }

    /**
     * page and pageSize go out as strings under footer.page and footer.pageSize, so page 2 with
     * size 20 sends "2" and "20". The filter pair is added only when filterValue is non-empty, and
     * filterName is then sent even if it is empty.
     */
    fun flowList(page: Int, pageSize: Int, operAtt: String, filterName: String, filterValue: String): Single<List<ProjectInfo>> {
        val params = mapOf(
                "footer.page" to page.toString(),
                "footer.pageSize" to pageSize.toString(),
                "operAtt" to operAtt
        ).toMutableMap()
        if (!TextUtils.isEmpty(filterValue)) {
            params["filterName"] = filterName
            // Only the value is URL-encoded, so a space becomes "+"; filterName goes out as given.
            val tmpValue = URLEncoder.encode(filterValue, "utf-8")
            params["filterValue"] = tmpValue
        }

        return ApiManager.rxGet("lbms/pm/flow/workList.do", params)
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }

    /**
     * Each search field is added only when non-empty and is URL-encoded first, so blank fields are
     * left out of the query.
     */
    fun queryList(page: Int, pageSize: Int, custName: String, projectId: String, projectName: String): Single<List<ProjectInfo>> {
        val params = mapOf(
                "footer.page" to page.toString(),
                "footer.pageSize" to pageSize.toString(),
                "operAtt" to "mQuery"
        ).toMutableMap()
        if (custName.isNotEmpty())
            params["custName"] = URLEncoder.encode(custName, "utf-8")
        if (projectId.isNotEmpty())
            params["projectId"] = URLEncoder.encode(projectId, "utf-8")
        if (projectName.isNotEmpty())
            params["projectName"] = URLEncoder.encode(projectName, "utf-8")


        return ApiManager.rxGet("lbms/la/compositiveInfoQueryAction.do", params)
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }

    /**
     * Uses the same paging and operAtt as queryList against the contract endpoint; the contract id
     * is sent under the projectId key.
     */
    fun contractList(page: Int, pageSize: Int, custName: String, contractId: String): Single<List<ProjectInfo>> {
        val params = mapOf(
                "footer.page" to page.toString(),
                "footer.pageSize" to pageSize.toString(),
                "operAtt" to "mQuery"
        ).toMutableMap()
        if (custName.isNotEmpty())
            params["custName"] = URLEncoder.encode(custName, "utf-8")
        if (contractId.isNotEmpty())
            params["projectId"] = URLEncoder.encode(contractId, "utf-8")


        return ApiManager.rxGet("lbms/cs/contractInformationQueryAction.do", params)
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }

    /**
     * jointLeaseName and startPutDate are URL-encoded, while code is sent unencoded.
     */
    fun grantList(page: Int, pageSize: Int, jointLeaseName: String, code: String, startPutDate: String): Single<List<ProjectInfo>> {
        val params = mapOf(
                "footer.page" to page.toString(),
                "footer.pageSize" to pageSize.toString(),
                "operAtt" to "mQuery"
        ).toMutableMap()
        if (jointLeaseName.isNotEmpty())
            params["jointLeaseName"] = URLEncoder.encode(jointLeaseName, "utf-8")
        if (code.isNotEmpty())
            params["code"] = code
        if (startPutDate.isNotEmpty())
            params["startPutDate"] = URLEncoder.encode(startPutDate, "utf-8")


        return ApiManager.rxGet("lbms/gl/payInfoQueryAction.do", params)
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }

    /**
     * Filters carry the qconditions. prefix, so a contract id "C1" goes out as
     * qconditions.contractId=C1; only contractId is left unencoded.
     */
    fun payInfoList(page: Int, pageSize: Int, jointLeaseName: String, contractId: String, startDate: String): Single<List<ProjectInfo>> {
        val params = mapOf(
                "footer.page" to page.toString(),
                "footer.pageSize" to pageSize.toString(),
                "operAtt" to "mQuery"
        ).toMutableMap()
        if (jointLeaseName.isNotEmpty())
            params["qconditions.jointLeaseName"] = URLEncoder.encode(jointLeaseName, "utf-8")
        if (contractId.isNotEmpty())
            params["qconditions.contractId"] = contractId
        if (startDate.isNotEmpty())
            params["qconditions.startDate"] = URLEncoder.encode(startDate, "utf-8")


        return ApiManager.rxGet("lbms/la/repayQueryAction.do", params)
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }

    /**
     * Filters use top-level keys; custName and startDate are URL-encoded, while contractId is not.
     */
    fun overdueList(page: Int, pageSize: Int, custName: String, contractId: String, startDate: String): Single<List<ProjectInfo>> {
        val params = mapOf(
                "footer.page" to page.toString(),
                "footer.pageSize" to pageSize.toString(),
                "operAtt" to "mQuery"
        ).toMutableMap()
        if (custName.isNotEmpty())
            params["custName"] = URLEncoder.encode(custName, "utf-8")
        if (contractId.isNotEmpty())
            params["contractId"] = contractId
        if (startDate.isNotEmpty())
            params["startDate"] = URLEncoder.encode(startDate, "utf-8")


        return ApiManager.rxGet("lbms/gl/overdueProjectQueryAction.do", params)
                .compose(checkLogin)
                .map { json ->
                    val type = TypeToken.getParameterized(List::class.java, ProjectInfo::class.java).type
                    // If checkLogin ran a relogin, the body parsed here comes from the retried
                    // request.
                    ApiManager.gson.fromJson<List<ProjectInfo>>(json, type)
                }
                .singleOrError()
    }
}
