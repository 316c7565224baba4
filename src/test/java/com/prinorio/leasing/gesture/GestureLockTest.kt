/*
 * Robolectric tests of the gesture lock. MainActivity's GesturePassword row opens the gesture
 * page, and its switch and its change and forget rows start a set page on which patterns are drawn
 * by touch. The set page ends with a status of INIT, CHANGE or CLOSE. The deliver helper hands
 * that status back to the gesture page as the phone would, and the page updates pwd and lock in
 * the default preferences. Started activities are taken one at a time from the application's
 * single queue, so each test consumes them in the order its taps made them.
 */
package com.prinorio.leasing.gesture

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.andrognito.patternlockview.PatternLockView
import com.prinorio.baselibrary.util.Hashing
import com.prinorio.leasing.App
import com.prinorio.leasing.MainActivity
import com.prinorio.leasing.R
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.activity.SingleTopActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class GestureLockTest {
    companion object {
        /**
         * Starts the test server and sets its hosts before App is created.
         */
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }

        /**
         * Patterns are written as dot indices, where index = row * 3 + col. A runs along the top
         * row and then down to the middle of the right column. B runs along the bottom row. C runs
         * down the diagonal and then one dot back left.
         */
        val A = intArrayOf(0, 1, 2, 5)
        val B = intArrayOf(6, 7, 8)
        val C = intArrayOf(0, 4, 8, 7)
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)

    /**
     * Builds the stored form of a pattern: md5 of the string of its Dot list. For A's last dot, 5
     * gives Dot(5 / 3, 5 % 3), which is row 1, column 2.
     */
    private fun md5(dots: IntArray) = Hashing.md5(dots.map { PatternLockView.Dot(it / 3, it % 3) }.toString())

    /** Builds the activity that [from] last started, as the phone would, and keeps its controller. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Context): ActivityController<T> {
        // Every page shares the application's queue of started activities, so this takes the next
        // start whichever page made it. The from argument only names the caller in the error.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("nothing started from $from")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** Draws the pattern through dots (index = row * 3 + col) on the page's lock view by touch. */
    private fun draw(page: Activity, dots: IntArray) {
        // Running the pending tasks first lets the page lay out, so the lock view has a size.
        shadowOf(Looper.getMainLooper()).idle()
        val view = page.findViewById<PatternLockView>(R.id.pattern_lock_view)
        assertTrue("pattern view not laid out", view.width > 0 && view.height > 0)
        // All the events share t as their down time, so they form one gesture.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, dot: Int) {
            // Each event lands at the centre of its dot's cell. On a 300 px square view, dot 5 is
            // at x = (2 + 0.5) * 100 = 250 and y = (1 + 0.5) * 100 = 150.
            val x = (dot % 3 + 0.5f) * view.width / 3
            val y = (dot / 3 + 0.5f) * view.height / 3
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
        }
        send(MotionEvent.ACTION_DOWN, dots.first())
        // Moves pass over every later dot in order, and the up repeats the last dot so the pattern
        // ends there.
        dots.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, dots.last())
    }

    private fun info(page: Activity) = page.findViewById<TextView>(R.id.infoView).text.toString()

    /** Hands a finished set page's result back to the gesture page, as the phone does, and closes the set page. */
    private fun deliver(page: Activity, set: ActivityController<Activity>, status: Int) {
        // The set page must have finished with RESULT_OK and carry the expected status.
        val a = set.get()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(status, shadowOf(a).resultIntent.getIntExtra(GestureSetFragment.STATUS, 0))
        // receiveResult matches the set page's start intent to the gesture page's request and runs
        // its onActivityResult. The set page is then destroyed and the looper idled so the
        // result's view changes run.
        shadowOf(page).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        set.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun switch(page: Activity) = page.findViewById<SwitchCompat>(R.id.gestureSwitch)
    /**
     * Visibility of the change row and then the forget row.
     */
    private fun rowsShown(page: Activity) = listOf(R.id.changeGesture, R.id.forgetGesture).map { page.findViewById<View>(it).visibility == View.VISIBLE }

    /** Taps 忘记手势密码 on [page] and answers its dialog with [button]; the dialog closes. */
    private fun forget(page: Activity, button: Int) {
        page.findViewById<View>(R.id.forgetGesture).performClick()
        // The newest support AlertDialog is the one this tap opened, and it must close after
        // either answer.
        val dialog = ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    /** From MainActivity opens 手势密码 and turns the lock on with [dots]; returns the gesture page's controller. */
    private fun lockOn(main: MainActivity, dots: IntArray): ActivityController<Activity> {
        main.findViewById<View>(R.id.GesturePassword).performClick()
        val page = next<Activity>(main)
        // The switch stays off after the tap and turns on only when the INIT result comes back.
        switch(page.get()).performClick()
        assertFalse(switch(page.get()).isChecked)
        val set = next<Activity>(page.get())
        // Drawing the same pattern twice, as the pattern and its repeat, finishes the set page.
        draw(set.get(), dots)
        draw(set.get(), dots)
        deliver(page.get(), set, GestureSetFragment.INIT)
        return page
    }

    @Test fun initStoresThePatternAndAMismatchStartsOver() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.GesturePassword).performClick()
        val page = next<Activity>(main).get()
        assertEquals(listOf(false, false), rowsShown(page))
        switch(page).performClick()
        val set = next<Activity>(page)
        assertEquals(set.get().getString(R.string.inputPassword), info(set.get()))
        draw(set.get(), A)
        assertEquals(set.get().getString(R.string.repeatPassword), info(set.get()))
        // A repeat that differs shows the mismatch prompt. The next drawing, C, is then taken as a
        // new first pattern, so A is dropped.
        draw(set.get(), B)
        assertEquals(set.get().getString(R.string.errorRepeatPassword), info(set.get()))
        draw(set.get(), C)
        assertEquals(set.get().getString(R.string.repeatPassword), info(set.get()))
        assertFalse(set.get().isFinishing)
        draw(set.get(), C)
        // Only C, which was confirmed twice, is stored as md5(C), and the lock turns on.
        deliver(page, set, GestureSetFragment.INIT)
        assertEquals(md5(C), prefs().getString("pwd", ""))
        assertTrue(prefs().getBoolean("lock", false))
        assertTrue(switch(page).isChecked)
        assertEquals(listOf(true, true), rowsShown(page))
    }

    @Test fun changeAsksTheOldPatternThenTheNewTwice() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = lockOn(main, A).get()
        page.findViewById<View>(R.id.changeGesture).performClick()
        val set = next<Activity>(page)
        // A change first checks the old pattern: B is refused and A is accepted.
        draw(set.get(), B)
        assertEquals(set.get().getString(R.string.errorPassword), info(set.get()))
        draw(set.get(), A)
        assertEquals(set.get().getString(R.string.changePassword), info(set.get()))
        draw(set.get(), B)
        assertEquals(set.get().getString(R.string.repeatPassword), info(set.get()))
        // The new pattern B meets a mismatched repeat C, so C drawn twice after that becomes the
        // new pattern.
        draw(set.get(), C)
        assertEquals(set.get().getString(R.string.errorRepeatPassword), info(set.get()))
        draw(set.get(), C)
        draw(set.get(), C)
        deliver(page, set, GestureSetFragment.CHANGE)
        assertEquals(md5(C), prefs().getString("pwd", ""))
        assertTrue(switch(page).isChecked)
    }

    @Test fun closeNeedsTheRightPatternAndClearsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = lockOn(main, A).get()
        // Tapping the switch while the lock is on opens the set page to check the pattern. The
        // switch stays on until CLOSE comes back.
        switch(page).performClick()
        assertTrue(switch(page).isChecked)
        val set = next<Activity>(page)
        draw(set.get(), B)
        assertEquals(set.get().getString(R.string.errorPassword), info(set.get()))
        // A wrong pattern keeps the set page open for another try.
        assertFalse(set.get().isFinishing)
        draw(set.get(), A)
        deliver(page, set, GestureSetFragment.CLOSE)
        // CLOSE leaves an empty pwd and sets lock to false.
        assertEquals("", prefs().getString("pwd", ""))
        assertFalse(prefs().getBoolean("lock", true))
        assertFalse(switch(page).isChecked)
        assertEquals(listOf(false, false), rowsShown(page))
    }

    @Test fun forgetAsksThenLogsOutAndClearsTheLock() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.enterModule("core", "zhangsan", "123456", main)
        val core = App.modules.values.first { it.mName() == "CoreModule" }
        assertTrue(core.hasLogin())
        val page = lockOn(main, A).get()
        // Declining the forget dialog changes nothing: the page stays open, the lock stays on and
        // the login holds.
        forget(page, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(page.isFinishing)
        assertTrue(prefs().getBoolean("lock", false))
        assertTrue(core.hasLogin())
        // Accepting finishes the page, logs the module out and leaves no entries at all in the
        // default preferences.
        forget(page, DialogInterface.BUTTON_POSITIVE)
        assertTrue(page.isFinishing)
        assertFalse(core.hasLogin())
        assertEquals(emptyMap<String, Any>(), prefs().all)
    }

    @Test fun forgetOnTheChangePageTurnsTheSwitchOffAndTheLockCanBeSetAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = lockOn(main, A).get()
        page.findViewById<View>(R.id.changeGesture).performClick()
        val set = next<Activity>(page)
        // Forgetting on the set page opened by change ends it with CLOSE, which turns the lock off
        // as the switch would.
        forget(set.get(), DialogInterface.BUTTON_POSITIVE)
        deliver(page, set, GestureSetFragment.CLOSE)
        assertEquals("", prefs().getString("pwd", ""))
        assertFalse(switch(page).isChecked)
        assertEquals(listOf(false, false), rowsShown(page))
        // Turning the switch on again asks for a new pattern with INIT and does not ask for an old
        // one.
        switch(page).performClick()
        val again = next<Activity>(page)
        draw(again.get(), B)
        draw(again.get(), B)
        deliver(page, again, GestureSetFragment.INIT)
        assertEquals(md5(B), prefs().getString("pwd", ""))
        assertTrue(switch(page).isChecked)
        assertEquals(listOf(true, true), rowsShown(page))
    }

    @Test fun returningToTheForegroundAsksThePattern() {
        val mainCtrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = lockOn(mainCtrl.get(), A)
        // The gesture page is destroyed first, so MainActivity is the page that goes to the
        // background and comes back.
        page.pause().stop().destroy()
        mainCtrl.pause().stop()
        // Stopping alone starts nothing; the unlock page comes only with restart and resume.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
        mainCtrl.restart().resume()
        val unlock = next<Activity>(mainCtrl.get())
        // The unlock page is a SingleTopActivity. Back does not leave it, and a wrong pattern only
        // shows the error, so only A finishes it.
        assertTrue(unlock.get() is SingleTopActivity)
        unlock.get().onBackPressed()
        assertFalse(unlock.get().isFinishing)
        draw(unlock.get(), B)
        assertEquals(unlock.get().getString(R.string.errorPassword), info(unlock.get()))
        assertFalse(unlock.get().isFinishing)
        draw(unlock.get(), A)
        assertTrue(unlock.get().isFinishing)
    }
}
