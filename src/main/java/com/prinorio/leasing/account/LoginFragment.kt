/*
 * Shows a login form for the module named in the fragment arguments and submits the credentials
 * through that module's helper. onAttach must resolve the helper before onViewCreated, which
 * dereferences it with !!. The login result is observed on the main thread. On true, the keyboard
 * is hidden, the user name saved and the host ModuleActivity notified; otherwise a toast reports
 * failure. The pending subscription is cleared on each new attempt and when the view is destroyed.
 */
package com.prinorio.leasing.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.prinorio.baselibrary.fragment.BaseFragment
import com.prinorio.baselibrary.module.ModuleHelper
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.leasing.App
import com.prinorio.leasing.R
import com.prinorio.leasing.module.ModuleActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceSingleObserver

class LoginFragment : BaseFragment() {

  private var currentModule: ModuleHelper? = null

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // The arguments must already carry MODULE_NAME when the fragment attaches, since they are read
    // here without a null check.
    this.currentModule = App.modules.get(arguments.getString(ModuleActivity.MODULE_NAME))
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater!!.inflate(R.layout.login_fragment, container, false)
    // Hides the host activity's title bar each time this view is created.
    activity.findViewById<View>(R.id.main_titlebar).visibility = View.GONE
    return view
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    this.view.findViewById<TextView>(R.id.backToHome).setOnClickListener {
      activity.finish()
    }
    this.view.findViewById<TextView>(R.id.subTitle).text = currentModule!!.getNavName()
    this.view.findViewById<TextView>(R.id.loginButton).setOnClickListener {
      val userName = this.view.findViewById<EditText>(R.id.userNameEdt).text.trim()
      val password = this.view.findViewById<EditText>(R.id.passwordEdt).text
      // The user name is trimmed before the empty check, so "  " is rejected, while the password
      // is checked exactly as typed.
      if (userName.isEmpty()) {
        ToastUtil.show(R.string.userNameIsNullPrompt)
        return@setOnClickListener
      }
      if (password.isEmpty()) {
        ToastUtil.show(R.string.passwordIsNullPrompt)
        return@setOnClickListener
      }
      // Drops any earlier login still in flight, so only the latest attempt's result reaches the
      // callbacks below.
      compositeDisposable.clear()
      compositeDisposable.add(currentModule!!.login(userName.toString(), password.toString())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(object : ResourceSingleObserver<Boolean>() {

            override fun onSuccess(success: Boolean?) {
              if (success!!) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // The trimmed user name is saved only after a successful login, before the
                // activity is told.
                currentModule!!.saveUserName(userName.toString())
                (activity as ModuleActivity).loginSuccess()
              } else {
                ToastUtil.show("登录失败")
              }
            }

            override fun onError(e: Throwable?) {
              if (e != null) {
                ToastUtil.show("登录失败")
              }
            }
          }))
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Disposes the pending login so its callbacks do not run after the view is gone.
    compositeDisposable.clear()
  }
}
