package com.prinorio.baselibrary.fragment

import android.support.v4.app.Fragment
import com.prinorio.baselibrary.activity.BaseActivity
import io.reactivex.disposables.CompositeDisposable

open class BaseFragment : Fragment() {

    /**
     * Subscriptions of this fragment; subclasses clear it when their view goes.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * The class name, e.g. "LoginFragment".
     */
    val pageName: String = javaClass.simpleName

    private val loading = LoadingIndicator(this)

    fun showLoading() = loading.show()

    fun hideLoading() = loading.hide()

    override fun onDestroyView() {
        // A request disposed with the view never hides its indicator, so it goes here.
        hideLoading()
        super.onDestroyView()
    }

    companion object {
        val DEFAULT_REQUEST_CODE = BaseActivity.DEFAULT_REQUEST_CODE
    }
}
