package com.prinorio.leasing

import android.content.Context
import android.widget.TextView
import com.prinorio.coremodule.CoreModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Reading baseUrl starts the test server and sets the host properties before Robolectric
         * creates App.
         */
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    @Test fun startShowsTheTilesAndCopyright() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is App)
        // The tiles come from an answer on another thread, so the main looper runs until the grid
        // has children.
        TestSupport.waitUntil { activity.findViewById<android.view.ViewGroup>(R.id.container).childCount > 0 }
        val texts = TestSupport.visibleTexts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("核心系统", "资金系统", "费控系统", "数据平台", "添加系统")))
        assertEquals(activity.getString(R.string.copyright, "1.1.1"), activity.findViewById<TextView>(R.id.copyright).text.toString())
    }

    @Test fun coreLoginShowsTheModuleRoot() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = TestSupport.enterModule("core", "zhangsan", "123456", main)
        TestSupport.waitUntil { TestSupport.visibleTexts(module.window.decorView).contains("待办事项") }
        assertTrue(TestSupport.visibleTexts(module.window.decorView).toString(), TestSupport.visibleTexts(module.window.decorView).contains("zhangsan"))
        assertEquals("zhangsan", App.modules[CoreModule.name]!!.getUserName())
        // The stored account joins the module name and the user with an underscore, so CoreModule
        // and zhangsan give CoreModule_zhangsan.
        assertEquals(setOf("CoreModule_zhangsan"), main.getSharedPreferences("mipush", Context.MODE_PRIVATE).getStringSet("accounts", null))
    }
}
