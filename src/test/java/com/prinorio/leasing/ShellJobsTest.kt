/*
 * Robolectric tests that use MainActivity as a user would, covering tile taps, the module login
 * page, logout, the unread counts shown on resume, the double back press, push broadcasts and the
 * update prompt. The activity comes from a lazy controller, so it is built only when a test first
 * reads main or controller. Calling pause().resume() on that controller runs the resume work
 * again. Dialogs, toasts and started activities are read back through shadows, and TestSupport's
 * waits let answers from other threads reach the main looper.
 */
package com.prinorio.leasing

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.prinorio.coremodule.CoreModule
import com.prinorio.leasing.TestSupport.logIn
import com.prinorio.leasing.TestSupport.runFor
import com.prinorio.leasing.module.ModuleActivity
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The shell app's jobs, each started from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Because this is lazy, a test can edit the package info or build another MainActivity before
     * this one exists.
     */
    private val controller: ActivityController<MainActivity> by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main get() = controller.get()

    private fun tap(type: String) = TestSupport.tapModuleTile(main, type)

    /**
     * ShadowDialog keeps every dialog ever shown, closed ones too. Only AlertDialogs still showing
     * count, and the newest one with exactly this message is returned. Null means no such dialog
     * is on screen.
     */
    private fun dialog(message: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && shadowOf(it).message?.toString() == message }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due, with no limit
     * on how many tasks run.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A tile's view is found by its type's index in main.list, which is also its child index in
     * the grid only while every tile is laid out. A logged-in core tile with three unread items
     * reads [3, title].
     */
    private fun tileTexts(type: String) = TestSupport.visibleTexts(main.findViewById<GridView>(R.id.container).getChildAt(main.list.indexOfFirst { it.type == type }))

    private fun accounts() = app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getStringSet("accounts", emptySet())!!

    @Test fun addTileShowsTheUnsupportedAlertAndDataTileStartsTheDataApp() {
        tap("add")
        TestSupport.waitUntil { dialog("当前模块尚未开放，敬请期待") != null }
        tap("data")
        assertEquals(ComponentName("com.esen.esenface", "com.esen.esenface.login.activity.IndexActivity"), shadowOf(main).nextStartedActivity.component)
    }

    @Test fun dataTileWithoutTheDataAppStartsItsInstall() {
        // The phone has no data app but a package installer; the apk asset is not shipped, so only the copy fails.
        shadowOf(app).checkActivities(true)
        val installer = ComponentName("installer.example", "installer.example.Install")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        // The filter must accept the whole install intent: VIEW, the default category that
        // implicit starts carry, a file URI and the apk MIME type.
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("file")
            addDataType("application/vnd.android.package-archive")
        })
        tap("data")
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString(), install.data.toString().startsWith("file://") && install.data.toString().endsWith("/temp.apk"))
    }

    @Test fun unknownModuleIsRefused() {
        // Setup alone triggers the refusal: an unknown MODULE_NAME makes the page toast and
        // finish.
        val module = Robolectric.buildActivity(ModuleActivity::class.java,
                Intent(main, ModuleActivity::class.java).putExtra(ModuleActivity.MODULE_NAME, "NoSuchModule")).setup().get()
        assertEquals("未支持的模块", ShadowToast.getTextOfLatestToast())
        assertTrue(module.isFinishing)
    }

    @Test fun loginRefusesEmptyFieldsAndAWrongPassword() {
        tap("core")
        val module = TestSupport.next<ModuleActivity>(main)
        assertEquals("核心系统", module.findViewById<TextView>(R.id.subTitle).text.toString())
        // A user name of two spaces counts as empty here.
        logIn(module, "  ", "123456")
        // Waiting in real time gives any request that the empty field should have prevented the
        // chance to answer before the toast is read.
        runFor(500)
        assertEquals(main.getString(R.string.userNameIsNullPrompt), ShadowToast.getTextOfLatestToast())
        logIn(module, "zhangsan", "")
        runFor(500)
        assertEquals(main.getString(R.string.passwordIsNullPrompt), ShadowToast.getTextOfLatestToast())
        logIn(module, "zhangsan", "wrong")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "登录失败" }
        // A failed login leaves the module logged out, stores no push account and keeps the login
        // form on screen.
        assertFalse(App.modules[CoreModule.name]!!.hasLogin())
        assertTrue(accounts().isEmpty())
        assertTrue(module.findViewById<View>(R.id.loginButton).isShown)
    }

    @Test fun menuBackToHomeKeepsTheLoginAndLogoutEndsIt() {
        TestSupport.enterModule("core", "zhangsan", "123456", main).let { module ->
            module.findViewById<View>(R.id.backToHome).performClick()
            assertTrue(module.isFinishing)
        }
        tap("core")
        val module = TestSupport.next<ModuleActivity>(main)
        // A logged-in page has no login button at all, so findViewById returns null rather than a
        // hidden view.
        assertNull(module.findViewById(R.id.loginButton))
        assertEquals("zhangsan", module.findViewById<TextView>(R.id.userName).text.toString())
        module.findViewById<View>(R.id.mainIconLeft).performClick()
        module.findViewById<View>(R.id.logout).performClick()
        TestSupport.waitUntil { module.isFinishing }
        assertFalse(App.modules[CoreModule.name]!!.hasLogin())
        assertFalse(accounts().toString(), accounts().contains("CoreModule_zhangsan"))
        tap("core")
        val again = TestSupport.next<ModuleActivity>(main)
        // One looper step lets the new page's start-up tasks run before the button is checked.
        TestSupport.waitUntil { true }
        assertTrue(again.findViewById<View>(R.id.loginButton).isShown)
    }

    @Test fun resumeShowsTheUnreadCountOfLoggedInModulesOnly() {
        val module = TestSupport.enterModule("core", "zhangsan", "123456", main)
        // On resume MainActivity asks for the unread counts again. The logged-in core tile shows 3
        // from the server's data, while funds, which is not logged in, shows only its title.
        controller.pause().resume()
        TestSupport.waitUntil { tileTexts("core") == listOf("3", "核心系统") }
        assertEquals(listOf("资金系统"), tileTexts("funds"))
        module.findViewById<View>(R.id.logout).performClick()
        controller.pause().resume()
        TestSupport.waitUntil { true }
        assertEquals(listOf("核心系统"), tileTexts("core"))
    }

    /**
     * The first press toasts. 2100 ms later the two-second window has passed, so the second press
     * toasts again and opens a new window. 1900 ms after that, the third press falls inside it and
     * finishes the activity.
     */
    @Test fun backLeavesOnlyOnASecondPressWithinTwoSeconds() {
        val prompt = main.getString(R.string.exit_on_the_second_back_key_pressed)
        main.onBackPressed()
        assertEquals(prompt, ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        idle(2100)
        // The second toast has the same text, so clearing the toasts first is what proves it was
        // shown.
        ShadowToast.reset()
        main.onBackPressed()
        assertEquals(prompt, ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        idle(1900)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    private fun push(kind: String) {
        // setPackage limits the broadcast to this app's receivers, and idle(10) lets the main
        // looper deliver it.
        app.sendBroadcast(Intent(PushMessageReceiver.ACTION).setPackage(app.packageName)
                .putExtra("kind", kind).putExtra("message", MiPushMessage("标题", "描述", "内容")))
        idle(10)
    }

    @Test fun pushClickAndPassThroughOpenMainActivityInANewTask() {
        // Clicked and pass-through messages each start MainActivity from the application, which
        // needs FLAG_ACTIVITY_NEW_TASK. The kind names the failing case. An arrived notification
        // starts nothing.
        for (kind in listOf("notification_clicked", "pass_through")) {
            push(kind)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(kind, MainActivity::class.java.name, started?.component?.className)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        push("notification_arrived")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun updateOpensTheServicePageAndIgnoreStopsThePrompts() {
        // Reading main builds the activity, whose start asks the server whether a newer build
        // exists.
        main
        TestSupport.waitUntil { dialog("发现新版本，立即前往更新") != null }
        // Accepting the prompt opens the server's leasingApp page in a VIEW intent, and the prompt
        // still comes back on the next resume.
        dialog("发现新版本，立即前往更新")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(10)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(TestSupport.baseUrl + "leasingApp", view.dataString)
        controller.pause().resume()
        TestSupport.waitUntil { dialog("发现新版本，立即前往更新") != null }
        // Declining the prompt stops it, so after another resume and a second of waiting no prompt
        // is shown.
        dialog("发现新版本，立即前往更新")!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(10)
        controller.pause().resume()
        runFor(1000)
        assertNull(dialog("发现新版本，立即前往更新"))
    }

    @Test fun updatePromptsOnlyForANewerBuildAndNeverOnAClosedPage() {
        // The installed PackageInfo is edited in place, which changes the versionCode the app
        // reads later.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // This extra page is destroyed right after setup, so its update answer reaches a closed
        // page and must show nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        runFor(1000)
        assertNull("closed before the answer", dialog("发现新版本，立即前往更新"))
        // With versionCode 2 installed, the server's build is no longer newer, so the freshly
        // built main shows no prompt.
        installed.versionCode = 2
        main
        runFor(1000)
        assertNull("the server's build is installed", dialog("发现新版本，立即前往更新"))
    }
}
