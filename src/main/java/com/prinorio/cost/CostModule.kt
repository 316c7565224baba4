/*
 * The cost module's ModuleHelper, kept as a lazily created singleton that hands login, logout,
 * host and interceptor to CostModuleApi. Login state and user name live in a SharedPreferences
 * file named after the module, so cleanCache wipes both. Each instance() call also rebuilds
 * CostModuleApi.ApiManager around the singleton.
 */
package com.prinorio.cost

import android.app.Application
import android.content.Context
import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.BaseApplication
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.module.ModuleHelper
import io.reactivex.Single
import kotlin.Pair
import okhttp3.Interceptor

class CostModule private constructor(application: Application) : ModuleHelper {

    override fun mName(): String {
        return name
    }

    override fun getNavName(): String? {
        return CostModule.navName
    }

    /**
     * The user counts as logged in when a non-empty cookie is stored under
     * CostModuleApi.cookieCacheName in the module's preferences; the empty default reads as logged
     * out.
     */
    override fun hasLogin(): Boolean {
        val cookie by Preference(CostModuleApi.cookieCacheName, "", name)
        return (cookie.isNotEmpty())
    }

    override fun login(userName: String, password: String): Single<Boolean>? {
        return CostModuleApi.login(userName, password)
    }

    /**
     * Clearing preferences after the API logout also removes the stored cookie and user name, so
     * hasLogin then returns false.
     */
    override fun logOut() {
        CostModuleApi.logout()
        cleanCache()
    }

    override fun cleanCache() {
        BaseApplication.instance.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
    }

    var uName: String by Preference("userName", "", name)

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
        return CostModuleApi.HOST
    }

    override fun getInterceptor(): Pair<String, Interceptor>? {
        return CostModuleApi.mInterceptor
    }

    override fun unRead(listener: ModuleHelper.unReadListener) {

    }

    companion object {

        val name: String = "CostModule"
        internal val navName: String = "费控系统"
        internal val moduleColor: String = "#0f2c66"
        private var instance: CostModule? = null

        /**
         * Reuses any existing instance, so the application argument only matters on the first
         * call.
         */
        fun instance(context: Application = BaseApplication.instance): ModuleHelper {
            instance = if (instance == null) {
                CostModule(context)
            } else {
                instance
            }
            CostModuleApi.ApiManager = ApiManager(instance!!)
            return instance!!
        }
    }

}
