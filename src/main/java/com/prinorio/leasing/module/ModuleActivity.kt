/*
 * Reads a module name from the launching intent, looks it up in App.modules and stores the result
 * in currentModule, closing with a toast if there is no name or no match. If the module reports a
 * login, loginSuccess runs; otherwise LoginFragment is shown with the module name in its
 * arguments. loginSuccess builds the sliding drawer, reports the login to App and shows the
 * module's root fragment. The drawer's logout and back-to-home entries both lead to
 * finishEndSliding. slidingRootNav is only assigned in initSlidingMenu, so every drawer handler
 * depends on loginSuccess having run first.
 */
package com.prinorio.leasing.module

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.module.ModuleHelper
import com.prinorio.baselibrary.util.ScreenInfo
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.leasing.App
import com.prinorio.leasing.R
import com.prinorio.leasing.account.LoginFragment
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import com.yarolegovich.slidingrootnav.util.SideNavUtils

import java.lang.ref.WeakReference

/**
 * 模块入口页面
 *
 */
class ModuleActivity : CommonFragmentActivity() {
    private var slidingRootNav: SlidingRootNav? = null
    var currentModule: ModuleHelper? = null//当前module 有多个模块，每一个模块都是module
    var moduleName: String? = null//模块名

    companion object {
        val MODULE_NAME = "module_name"
    }

    //region override

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moduleName = intent.getStringExtra(MODULE_NAME)
        // The also assigns currentModule during the lookup, so once this check passes every later
        // currentModule!! relies on it being non-null.
        if (moduleName == null || App.modules.get(moduleName!!).also { currentModule = it } == null) {
            ToastUtil.show("未支持的模块")
            finish()
            // Without this return, onCreate would go on to dereference a null currentModule.
            return
        }
        if (currentModule!!.hasLogin()) {
            loginSuccess()
        } else {//登录页
            val loginFragmentClass = LoginFragment::class.java.name
            val bundle = Bundle()
            // The module name is passed on under the same MODULE_NAME key that this activity reads
            // from its intent.
            bundle.putString(MODULE_NAME, moduleName)
            val loginFragment = Fragment.instantiate(this, loginFragmentClass, bundle)
            supportFragmentManager.beginTransaction().replace(R.id.container, loginFragment)
                .commitAllowingStateLoss()
        }
    }

    override fun initView() {
    }

    //endregion override

    /**
     * 登陆成功后要做的事情
     */
    fun loginSuccess() {
        // The drawer is built before the root fragment is shown, and all menu handlers dereference
        // slidingRootNav.
        initSlidingMenu()
        (application as App).login(currentModule!!.getUserName(), currentModule!!.mName())
        //展示首页
        val rootFragmentClass = currentModule!!.rootFragment()
        var rootFragment = Fragment.instantiate(this, rootFragmentClass)
        // Holding it as a WeakReference means this field alone does not keep the fragment alive.
        currentFragmentCache =
            WeakReference(rootFragment)
        supportFragmentManager.beginTransaction().replace(R.id.container, rootFragment)
            .commitAllowingStateLoss()
    }

    /**
     * 初始化抽屉滑动菜单
     *
     */
    private fun initSlidingMenu() {
        // Drag distance is 65% of screen width, so a 1080 px screen gives (1080 * 0.65).toInt() =
        // 702 px.
        slidingRootNav = SlidingRootNavBuilder(this)
            .withDragDistancePx((ScreenInfo.instance.getScreenWidth() * 0.65f).toInt())
            .addRootTransformation { dragProgress, rootView ->
                val scale = SideNavUtils.evaluate(dragProgress, 1f, 0.8f)
                rootView?.scaleX = scale
                rootView?.scaleY = scale
            }
            .withMenuLocked(true)
            .withMenuLayout(R.layout.menu_left_drawer)
            .inject()
        val userName = findViewById<TextView>(R.id.userName)
        userName.text = currentModule!!.getUserName()
        findViewById<LinearLayout>(R.id.logout).setOnClickListener { onLogout() }
        findViewById<LinearLayout>(R.id.backToHome).setOnClickListener { finishEndSliding() }
        val cover = findViewById<View>(R.id.cover)
        // The cover is shown while the menu is open; tapping it hides the cover and closes the
        // menu.
        cover.setOnClickListener {
            cover.visibility = View.GONE
            slidingRootNav!!.closeMenu(true)
        }
        val slidingRipple = findViewById<ImageView>(R.id.mainIconLeft)
        slidingRipple.setImageResource(R.drawable.leftmenubutton)
        slidingRipple.setOnClickListener {
            // Toggles the drawer and keeps cover visibility in step with its state.
            if (slidingRootNav!!.isMenuHidden) {
                cover.visibility = View.VISIBLE
                slidingRootNav!!.openMenu(true)
            } else {
                cover.visibility = View.GONE
                slidingRootNav!!.closeMenu(true)
            }
        }
    }

    //登出
    private fun onLogout() {
        (application as App).logout(
            currentModule!!.getUserName(),
            currentModule!!.mName()
        )
        currentModule!!.logOut()
        // After logout the activity closes through finishEndSliding, so an open menu animates shut
        // first.
        finishEndSliding()
    }

    /*
     * 关闭当前module页面，菜单打开时先收起菜单再关闭
     */
    private fun finishEndSliding() {
        if (!slidingRootNav!!.isMenuHidden) {
            // finish is deferred until the drag listener reports progress 0, meaning the close
            // animation has completed.
            slidingRootNav!!.layout.addDragListener { progress ->
                if (progress == 0f) {
                    finish()
                }
            }
            slidingRootNav!!.closeMenu(true)
        } else {
            // With the menu already hidden there is nothing to animate, so the activity finishes
            // at once.
            finish()
        }
    }
}
