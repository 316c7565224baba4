/*
 * Implements ModuleHelper for the core module by keeping session data locally and passing network
 * work to CoreModuleApi. The cookie and the user name both live in the SharedPreferences file
 * named by name, so cleanCache wipes the whole session at once. Instances come only from the
 * companion's instance(), which keeps one CoreModule and, on each call, gives CoreModuleApi a new
 * ApiManager bound to it.
 */
package com.prinorio.coremodule

import android.app.Application
import android.content.Context
import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.BaseApplication
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.module.ModuleHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.Pair
import okhttp3.Interceptor

class CoreModule private constructor(application: Application) : ModuleHelper {

    override fun mName(): String {
        return name
    }

    override fun getNavName(): String? {
        return CoreModule.navName
    }

    override fun hasLogin(): Boolean {
        // Read afresh on each call from the module's own preferences file; with no stored cookie
        // the default "" comes back, and that counts as logged out.
        val cookie by Preference(CoreModuleApi.cookieCacheName, "", name)
        return (cookie.isNotEmpty())
    }

    override fun login(userName: String, password: String): Single<Boolean>? {
        return CoreModuleApi.login(userName, password)
    }

    override fun logOut() {
        // The stored name is passed before cleanCache runs, because clearing first would leave
        // uName as "".
        CoreModuleApi.logout(uName)
        cleanCache()
    }

    override fun cleanCache() {
        // commit writes synchronously, so once this returns, hasLogin gives false and uName reads
        // "".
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
        return CoreModuleApi.HOST
    }

    override fun getInterceptor(): Pair<String, Interceptor>? {
        return CoreModuleApi.mInterceptor
    }

    override fun unRead(listener: ModuleHelper.unReadListener) {
        // A failed request is only printed; the listener is not called then.
        CoreModuleApi.todoTaskList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list -> listener.getResult(list.size) }, { it.printStackTrace() })
    }

    companion object {

        val name: String = "CoreModule"
        internal val navName: String = "核心系统"
        private var instance: CoreModule? = null

        /**
         * Keeps one instance, but builds a new ApiManager for CoreModuleApi on every call.
         */
        fun instance(context: Application = BaseApplication.instance): ModuleHelper {
            // The application argument is used only when the first instance is made; later calls
            // ignore it.
            instance = if (instance == null) {
                CoreModule(context)
            } else {
                instance
            }
            CoreModuleApi.ApiManager = ApiManager(instance!!)
            return instance!!
        }
    }

}
