package com.prinorio.baselibrary.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.Fragment
import android.view.Window
import android.widget.ProgressBar

/**
 * The loading indicator of BaseFragment and BaseListFragment: a small dialog holding a spinner
 * over the fragment's activity. Showing it again while shown, hiding it when hidden, and calls
 * while the fragment has no activity change nothing. Touching outside does not close it; back
 * does.
 */
internal class LoadingIndicator(private val fragment: Fragment) {
    private var dialog: Dialog? = null

    fun show() {
        val activity = fragment.activity
        if (dialog != null || activity == null || activity.isFinishing) return
        dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(ProgressBar(activity))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
            setOnCancelListener { dialog = null }
            show()
        }
    }

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}
