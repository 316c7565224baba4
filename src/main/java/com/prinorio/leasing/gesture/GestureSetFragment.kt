/*
 * Runs a pattern-lock screen as a small state machine. The "status" argument picks the starting
 * mode, each completed pattern moves currentStatus on, and the info text is updated to match.
 * Patterns are compared as MD5 hashes of the dot list's string form. The previous pattern's hash
 * is kept in cachedPwd for the repeat check, and savedPwd is read from and written to a
 * preference. On FINISH it stores or clears savedPwd depending on the starting mode, then returns
 * RESULT_OK with that mode and finishes the activity.
 */
package com.prinorio.leasing.gesture

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.fragment.BaseFragment
import com.prinorio.baselibrary.util.BackCallback
import com.prinorio.baselibrary.util.Hashing
import com.prinorio.baselibrary.util.ScreenInfo
import com.prinorio.baselibrary.widget.FixedLinearLayout
import com.prinorio.leasing.App
import com.prinorio.leasing.R

class GestureSetFragment: BaseFragment(), BackCallback, DialogInterface.OnClickListener {

    /**
     * INIT, UNLOCK, CHANGE and CLOSE are handled as starting modes. REPEAT, CHANGE_INIT and
     * CHANGE_REPEAT are intermediate steps. The error values last only inside one onComplete call
     * before being reset.
     */
    companion object {
        val STATUS = "status"
        val INIT = 1
        val REPEAT = 2
        val UNLOCK = 3
        val CHANGE = 4
        val CHANGE_INIT = 5
        val CHANGE_REPEAT = 6
        val CHANGE_REPEAT_ERROR = 7
        val CLOSE = 8
        val REPEAT_ERROR = 9
        val WRONG_PASSWORD = 10
        val FINISH = 100

    }

    /**
     * Preference-backed hash compared by isCorrectPassword. A successful CLOSE writes "" into it.
     */
    var savedPwd by Preference("pwd", "")
    /**
     * Hash of the last completed pattern, set at the end of every onComplete. It stays null until
     * the first pattern, but isCachedPassword is only reached in REPEAT or CHANGE_REPEAT, which
     * always follow a completed pattern.
     */
    var cachedPwd:String? = null
    private var currentStatus = 0
    /**
     * Keeps the starting mode: WRONG_PASSWORD returns to it, and FINISH uses it to decide what to
     * persist.
     */
    private var initStatus = 0

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Requires arguments to be set before attach; otherwise the !! throws.
        initStatus = arguments!!.getInt(STATUS)
        currentStatus = arguments!!.getInt(STATUS)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.gesture_set_fragment, container, false)
        val rootView = view.findViewById<FixedLinearLayout>(R.id.rootView)
        rootView.getLayoutParams().height = ScreenInfo.instance.getScreenHeight()
        // Hides the host activity's title bar while this screen is shown.
        activity!!.findViewById<View>(R.id.main_titlebar).setVisibility(View.GONE)

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        view!!.findViewById<PatternLockView>(R.id.pattern_lock_view).setTactileFeedbackEnabled(true)

        initStatus()

        view.findViewById<PatternLockView>(R.id.pattern_lock_view).addPatternLockListener(object: PatternLockViewListener{
            override fun onComplete(pattern: MutableList<PatternLockView.Dot>?) {
                // Advance the state machine according to the entered pattern
                when(currentStatus){
                    INIT -> currentStatus = REPEAT
                    // Example from INIT: drawing A moves to REPEAT and caches md5(A). Drawing A
                    // again reaches FINISH, which saves md5(A) before cachedPwd is overwritten.
                    // Drawing B instead gives REPEAT_ERROR.
                    REPEAT -> if(isCachedPassword(pattern!!)) currentStatus = FINISH else currentStatus = REPEAT_ERROR
                    UNLOCK -> if(isCorrectPassword(pattern!!)) currentStatus = FINISH else currentStatus = WRONG_PASSWORD
                    // CHANGE example: the correct old pattern moves to CHANGE_INIT. New pattern N
                    // gives CHANGE_REPEAT and caches md5(N). Repeating N reaches FINISH and saves
                    // md5(N).
                    CHANGE -> if(isCorrectPassword(pattern!!)) currentStatus = CHANGE_INIT else currentStatus = WRONG_PASSWORD
                    CHANGE_INIT -> currentStatus = CHANGE_REPEAT
                    CHANGE_REPEAT -> if(isCachedPassword(pattern!!)) currentStatus = FINISH else currentStatus = CHANGE_REPEAT_ERROR
                    CLOSE -> if(isCorrectPassword(pattern!!)) currentStatus = FINISH else currentStatus = WRONG_PASSWORD
                    else -> throw RuntimeException("error status = ${currentStatus}")
                }

                view.findViewById<TextView>(R.id.infoView).setTextColor(resources.getColor(R.color.appColor))
                if(currentStatus == REPEAT){
                    view.findViewById<TextView>(R.id.infoView).setText(R.string.repeatPassword)
                }else if(currentStatus == REPEAT_ERROR){
                    // Error states are turned back into an entry step within this same call, so
                    // the next pattern starts that step over.
                    currentStatus = INIT
                    view.findViewById<TextView>(R.id.infoView).setText(R.string.errorRepeatPassword)
                }else if(currentStatus == CHANGE_REPEAT_ERROR){
                    currentStatus = CHANGE_INIT
                    view.findViewById<TextView>(R.id.infoView).setText(R.string.errorRepeatPassword)
                }else if(currentStatus == WRONG_PASSWORD){
                    // A wrong pattern restarts whichever mode the screen opened in.
                    currentStatus = initStatus
                    view.findViewById<TextView>(R.id.infoView).setTextColor(Color.parseColor("#e4271b"))
                    view.findViewById<TextView>(R.id.infoView).setText(R.string.errorPassword)
                }else if(currentStatus == CHANGE_INIT){
                    view.findViewById<TextView>(R.id.infoView).setText(R.string.changePassword)
                }else if(currentStatus == CHANGE_REPEAT){
                    view.findViewById<TextView>(R.id.infoView).setText(R.string.repeatPassword)
                }else if(currentStatus == FINISH){
                    // An UNLOCK that reaches FINISH leaves savedPwd unchanged.
                    if(initStatus == CLOSE){
                        savedPwd = ""
                    }else if(initStatus == INIT){
                        savedPwd = cachedPwd!!
                    }else if(initStatus == CHANGE){
                        savedPwd = cachedPwd!!
                    }

                    val activity = activity!!
                    val intent =Intent()
                    intent.putExtra(STATUS, initStatus)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }

                // Runs after every branch, including FINISH, so the next step compares against
                // this pattern.
                cachedPwd = Hashing.md5(pattern!!.toString())
                view.findViewById<PatternLockView>(R.id.pattern_lock_view).clearPattern()
            }

            override fun onCleared() {

            }

            override fun onStarted() {

            }

            override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>?) {

            }

        })
    }

    private fun isCachedPassword(pattern: MutableList<PatternLockView.Dot>):Boolean{
        // TextUtils.equals returns true only when both hashes match exactly.
        return TextUtils.equals(cachedPwd!!, Hashing.md5(pattern.toString()))
    }

    private fun isCorrectPassword(pattern: MutableList<PatternLockView.Dot>):Boolean{
        return TextUtils.equals(savedPwd, Hashing.md5(pattern.toString()))
    }

    private fun initStatus() {
        view!!.findViewById<TextView>(R.id.infoView).setText(R.string.inputPassword)
        view!!.findViewById<TextView>(R.id.forgetGesture).setOnClickListener {
            onForgetGesture()
        }
        // The forget-gesture link is hidden when a new pattern is being set.
        if(initStatus == INIT){
            view!!.findViewById<TextView>(R.id.forgetGesture).visibility = View.GONE
        }
    }

    private fun onForgetGesture(){
        AlertDialog.Builder(context)
                .setTitle(R.string.prompt)
                .setMessage(R.string.forgetPasswordPrompt)
                .setNegativeButton(R.string.cancel, this)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, this)
                .show()
    }

    /**
     * Handles both dialog buttons. Only the positive one acts: it clears the app cache and reports
     * CLOSE as the result, whatever the starting mode.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val application = context!!.applicationContext as App
            application.cleanCache()
            activity!!.setResult(Activity.RESULT_OK, Intent().putExtra(STATUS, CLOSE))
            activity!!.finish()
        }
    }

    override
    fun onBackPressed(): Boolean {
        // Returns true only when the fragment was opened in UNLOCK mode.
        return initStatus == UNLOCK
    }

}
