/*
 * Links the funds module to the app through ModuleHelper. Login, logout and the unread count call
 * FundsModuleApi. Login state and the user name are read through Preference delegates on the
 * SharedPreferences file called name, the same file cleanCache empties. The private constructor
 * leaves the companion's instance() as the only way to get a module. It keeps one FundsModule, but
 * on each call it gives FundsModuleApi a new ApiManager built from that module and reloads the RSA
 * public key from assets.
 */
package com.prinorio.funds

import android.app.Application
import android.content.Context
import android.util.Base64
import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.BaseApplication
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.module.ModuleHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import kotlin.Pair
import okhttp3.Interceptor

class FundsModule private constructor(application: Application) : ModuleHelper {

    override fun mName(): String {
        return name
    }

    override fun getNavName(): String? {
        return FundsModule.navName
    }

    override fun hasLogin(): Boolean {
        // FundsModuleApi keeps every Set-Cookie header, so a non-empty set means logged in.
        val cookie by Preference(FundsModuleApi.cookieCacheName, emptySet<String>(), name)
        return (cookie.isNotEmpty())
    }

    override fun login(userName: String, password: String): Single<Boolean>? {
        return FundsModuleApi.login(userName, password)
    }

    /**
     * The server logout is called first, then every key in the prefs file named by name is
     * dropped.
     */
    override fun logOut() {
        FundsModuleApi.logout()
        cleanCache()
    }

    override fun cleanCache() {
        // commit() writes synchronously, and the success flag it returns is ignored.
        BaseApplication.instance.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
    }

    var uName: String by Preference("userName", "", name)

    /**
     * The parameter shadows the companion's name, so here name is the user name being saved, not
     * the prefs file name.
     */
    override fun saveUserName(name: String) {
        uName = name
    }

    override fun getUserName(): String? {
        return uName
    }

    override fun rootFragment(): String? {
        return RootFragment::class.java.name
    }

    override fun getHost(): String? {
        return FundsModuleApi.HOST
    }

    override fun getInterceptor(): Pair<String, Interceptor>? {
        return FundsModuleApi.mInterceptor
    }

    override fun unRead(listener: ModuleHelper.unReadListener) {
        // A failed request is only printed; the listener is not called then.
        FundsModuleApi.todoTaskList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list -> listener.getResult(list.size) }, { it.printStackTrace() })
    }

    companion object {

        val name: String = "FundsModule"
        internal val navName: String = "资金系统"
        internal val moduleColor: String = "#1b8bd6"
        private var instance: FundsModule? = null

        /**
         * Keeps one instance, but builds a new ApiManager for FundsModuleApi on every call and
         * loads the login encryption key from the app's assets.
         */
        fun instance(context: Application = BaseApplication.instance): ModuleHelper {
            instance = if (instance == null) {
                FundsModule(context)
            } else {
                instance
            }
            // Replaced on every call, even when the module already exists, so each instance() call
            // leaves FundsModuleApi holding a fresh ApiManager.
            FundsModuleApi.ApiManager = ApiManager(instance!!)
            FundsModuleApi.publicKey = readPublicKey(context)
            return instance!!
        }

        /**
         * Reads the X.509 PEM public key: the BEGIN/END lines and whitespace are dropped and the
         * rest is base64.
         */
        private fun readPublicKey(context: Context): PublicKey {
            val pem = context.assets.open("funds_public_key.pem").bufferedReader().use { it.readText() }
            // For example, a BEGIN line, two body lines and an END line keep only the two body
            // lines, joined, with any spaces or line breaks removed.
            val base64 = pem.lines()
                    .filter { !it.startsWith("-----") }
                    .joinToString("")
                    .replace("\\s".toRegex(), "")
            val spec = X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT))
            // Throws if the decoded bytes are not an X.509 RSA key, and assets.open throws if the
            // asset is absent; either failure propagates out of instance().
            return KeyFactory.getInstance("RSA").generatePublic(spec)
        }
    }

}
