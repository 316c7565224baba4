/*
 * Sets up analytics, push registration and a gesture lock when the app starts, then puts the core,
 * funds and cost modules into one shared map. checkUpdate asks an update host for the newest
 * version number and shortcut and compares that number with the installed versionCode.
 * installUpdate then opens the shortcut in a browser. cleanCache goes through the shared map: it
 * unregisters the push account of each logged-in module, clears each module's cache and wipes the
 * "default" preferences.
 */
package com.prinorio.leasing

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.prinorio.baselibrary.ApiManager
import com.prinorio.baselibrary.BaseApplication
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.module.ModuleHelper
import com.prinorio.baselibrary.util.Foreground
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.coremodule.CoreModule
import com.prinorio.cost.CostModule
import com.prinorio.funds.FundsModule
import com.prinorio.leasing.activity.SingleTopActivity
import com.prinorio.leasing.gesture.GestureSetFragment
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.xiaomi.mipush.sdk.MiPushClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.plugins.RxJavaPlugins

class App : BaseApplication() {
    companion object {
        /**
         * Keyed by module name and filled in onCreate. cleanCache walks every entry. A second
         * module with the same name would replace the first.
         */
        val modules = emptyMap<String, ModuleHelper>().toMutableMap()
    }

    /**
     * Read again on every foreground event, so a change takes effect the next time the app comes
     * back to the foreground.
     */
    private var lock: Boolean by Preference("lock", false, "default", this)

    override fun onCreate() {
        super.onCreate()
        initUmeng()
        initPush()
        initLock()
        CoreModule.let { modules[it.name] = it.instance(this) }
        FundsModule.let { modules[it.name] = it.instance(this) }
        CostModule.let { modules[it.name] = it.instance(this) }
    }

    private fun initUmeng() {
        val appInfo = MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", "release")
        MobclickAgent.startWithConfigure(appInfo)
        // Global RxJava hook: errors that no subscriber can receive are reported to analytics.
        RxJavaPlugins.setErrorHandler { e ->
            MobclickAgent.reportError(BaseApplication.instance, e)
        }
    }

    private fun initLock() {
        Foreground.get().addListener(object : Foreground.Listener {
            override fun onBecameForeground() {
                if (lock) {
                    Bundle().let {
                        it.putInt(GestureSetFragment.STATUS, GestureSetFragment.UNLOCK)

                        var intent = Intent().apply {
                            putExtra(BaseConstant.FRAGMENT_NAME, GestureSetFragment::class.java.name)
                            putExtra(BaseConstant.FRAGMENT_BUNDLE, it)
                        }
                        // The first intent only packs the fragment name and its bundle into
                        // extras. These are copied onto the real launch intent, which needs
                        // NEW_TASK because it starts from the Application context.
                        var extras = intent.extras
                        Intent(this@App, SingleTopActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            extras?.let { putExtras(it) }
                        }.apply {
                            startActivity(this)
                        }
                    }
                }
            }

            override fun onBecameBackground() {
            }
        })
    }

    /**
     * Lazy, so isTest, which reads BaseApplication.instance, first runs when initPush uses the
     * value and not while the object is being built.
     */
    private val APP_ID: String by lazy {
        if (isTest()) "YOUR_MIPUSH_TEST_APP_ID"
        else "YOUR_MIPUSH_APP_ID"
    }
    private val APP_KEY: String by lazy {
        if (isTest()) "YOUR_MIPUSH_TEST_APP_KEY"
        else "YOUR_MIPUSH_APP_KEY"
    }
    /**
     * A system property can override the default host. Paths are appended straight onto it, so it
     * must end with "/".
     */
    private val updateHost: String = System.getProperty("prinorio.update.host", "https://www.pgyer.com/")
    private val pgyApiKey = "YOUR_PGYER_API_KEY"
    private val pgyShortcut: String by lazy {
        if (isTest()) "YOUR_PGYER_TEST_SHORTCUT"
        else "YOUR_PGYER_SHORTCUT"
    }

    /**
     * The caller keeps the returned Disposable to cancel the request. The listener runs on the
     * main thread, and only when a usable version number and key come back.
     */
    fun checkUpdate(listener: (haveNew: Boolean, aKey: String) -> Unit): Disposable {
        return mapOf<String, String>(Pair("_api_key", pgyApiKey), Pair("shortcut", pgyShortcut)).let {
            val url = updateHost + "apiv1/app/getAppKeyByShortcut"
            ApiManager.simplePost(url, it).map {
                // Parsing to Any makes Gson produce nested Maps, so the checks below test each
                // level with is Map.
                Gson().fromJson(it, Any::class.java)
            }.map {
                Log.d(javaClass.simpleName, it.toString())
                if (it is Map<*, *>) {
                    it["data"].let {
                        if (it is Map<*, *>) {
                            // A missing or non-string field makes these casts throw, and parseInt
                            // throws on a non-numeric version. Either error goes to the error
                            // branch of the subscriber.
                            val aKey = it["appShortcutUrl"] as String
                            val lastVersionCode = it["appVersionNo"] as String
                            // For example, appVersionNo "42" with shortcut "abc" gives Pair(42,
                            // "abc").
                            Pair(Integer.parseInt(lastVersionCode), aKey)
                        } else {
                            // Pair(0, "") marks an unusable answer, and the check below skips it.
                            Pair(0, "")
                        }
                    }
                } else {
                    Pair(0, "")
                }
            }.observeOn(AndroidSchedulers.mainThread()).singleOrError().subscribe(BiConsumer { result, error ->
                error?.let {
                    it.printStackTrace()
                } ?: let {
                    val (lastVersionCode, aKey) = result
                    // haveNew is true only when the remote code is higher. A remote 42 against an
                    // installed 41 gives true, and 42 against 42 gives false.
                    if (lastVersionCode != 0 && aKey.isNotEmpty()) {
                        listener.invoke(lastVersionCode > packageManager.getPackageInfo(packageName, 0).versionCode, aKey)
                    }
                }
            })
        }
    }

    fun installUpdate(aKey: String) {
        // aKey is the shortcut path, appended straight onto the update host.
        val url = updateHost + aKey
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //加入flag
        val contentUrl = Uri.parse(url)
        intent.data = contentUrl
        //找出手机当前的默认浏览器程序 - 设置intent跳转的应用列表中默认选中此浏览器程序
        val defaultBrowser = defaultBrowser()
        if (null != defaultBrowser) { //没有默认浏览器时由系统选择
            intent.setPackage(defaultBrowser.packageName)
        }
        // If no activity can handle the URL, the exception is caught and a toast is shown in place
        // of a crash.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.show("前往安装失败")
        }

    }

    fun defaultBrowser(): ComponentName? {
        val pm = packageManager
        //取出手机上所有的IntentFilter ， 这里没有进行科学匹配 ， 主要是为了定位浏览器intent
        // filter 的 index
        val outFilters = mutableListOf<IntentFilter>()
        val outActivities = mutableListOf<ComponentName>()
        // Fills two lists in parallel: outActivities[i] is the preferred activity for
        // outFilters[i].
        pm.getPreferredActivities(outFilters, outActivities, null)
        for (i in 0 until outFilters.size) {
            val filter = outFilters[i]
            //intent Action
            if (filter.hasAction(Intent.ACTION_VIEW)) { //intent Category
                // Only a filter that has VIEW, BROWSABLE, DEFAULT and both the http and https
                // schemes counts. The first such filter wins, and null is returned when none
                // matches.
                if (filter.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                    if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                        if (filter.hasDataScheme("http")) {
                            if (filter.hasDataScheme("https")) {
                                return outActivities[i]
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    fun cleanCache() {
        modules.values.forEach {
            // The push account is unset before the module clears its cache, while its login state
            // and userName are still read from it.
            if (it.hasLogin()) logout(it.userName, it.mName())
            it.cleanCache()
        }
        // commit writes synchronously, so the preferences are empty once this returns.
        getSharedPreferences("default", Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun login(userName: String, category: String) {
        // The alias is category, then "_", then userName. For example, category "funds" and user
        // "u1" give "funds_u1". logout must build the same string.
        MiPushClient.setUserAccount(this, category + "_" + userName, category);

    }

    fun logout(userName: String, category: String) {
        MiPushClient.unsetUserAccount(this, category + "_" + userName, category);

    }

    /**
     * Selects the test push IDs and update shortcut when the package name equals the fixed test
     * package.
     */
    private fun isTest(): Boolean = TextUtils.equals(BaseApplication.instance.packageName, "com.prinorio.leasing.wlzl")

    private fun initPush() {
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }

    }

    // Only the main process registers for push
    private fun shouldInit(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        val mainProcessName = packageName
        val myPid = android.os.Process.myPid()
        // True only when some running process has this process's pid and is named exactly after
        // the package. Any other process of the app returns false.
        return processInfos.any { myPid == it.pid && mainProcessName == it.processName }
    }

}
