/*
 * Keeps at most one toast on screen: each show cancels the previously cached toast, then caches
 * the new one. The cache is a weak reference, so it does not keep a toast alive; once collected,
 * lastToast is null and clear does nothing.
 */
package com.prinorio.baselibrary.util

import android.content.Context
import android.widget.Toast
import com.prinorio.baselibrary.BaseApplication
import java.lang.ref.WeakReference

object ToastUtil {

    /**
     * Toast的缓存
     */
    private var toastCache: WeakReference<Toast>? = null

    /**
     * 获取Toast的缓存
     */
    val lastToast: Toast? get() = toastCache?.get()

    /**
     * 取消缓存的Toast
     */
    fun clear() {
        lastToast?.cancel()
    }

    /**
     * These private overloads resolve the string with the given context and then delegate to the
     * text overload.
     */
    private fun show(context: Context, resId: Int): Unit = show(context, context.getString(resId))
    private fun show(context: Context, resId: Int, duration: Int): Unit = show(context, context.getString(resId), duration)

    /**
     * 直接显示文本
     */
    @JvmOverloads
    fun show(context: Context, text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
// 如果存在正在显示的toast，先cancel
        lastToast?.cancel()

        // 创建一个Toast
        val aToast = Toast.makeText(context, text, duration)

        toastCache = WeakReference(aToast)
        aToast.show()
    }

    //默认的其实和对象没有关系，使用application进行显示
    fun show(text: CharSequence?) {
        // Null text shows nothing and leaves the current toast in place.
        text?.let {
            show(BaseApplication.instance, text)
        }
    }

    fun show(resId: Int) {
        // Uses the application instance, so it needs no activity.
        show(BaseApplication.instance, resId)
    }

}
