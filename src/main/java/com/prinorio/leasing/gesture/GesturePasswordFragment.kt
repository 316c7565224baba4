/*
 * Settings screen for a gesture lock whose on/off state persists under the preference key "lock".
 * Flipping the switch does not change the setting directly. Instead, the switch is reverted and
 * GestureSetFragment opens in CommonFragmentActivity with a STATUS of INIT or CLOSE. Only a
 * RESULT_OK reply carrying that status updates lock, the switch, and the change and forget rows.
 * mBroadcasting marks the next switch change as made by code. The forget row asks for
 * confirmation, then clears the app cache and closes the activity.
 */
package com.prinorio.leasing.gesture

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.fragment.BaseFragment
import com.prinorio.leasing.App
import com.prinorio.leasing.R

class GesturePasswordFragment : BaseFragment(), DialogInterface.OnClickListener {

  var lock: Boolean by Preference("lock", false)

  var mBroadcasting: Boolean = false

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater!!.inflate(R.layout.gesture_home_fragment, container, false)
    return view
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    activity.setTitle(R.string.gesturePasswordNavTitle)
    activity.setTitleColor(resources.getColor(R.color.gesturePasswordNavColor))
    // Set before the listener is attached, so restoring the saved state does not open the setup
    // screen.
    this.view.findViewById<SwitchCompat>(R.id.gestureSwitch).isChecked = lock
    updateUI()
    this.view.findViewById<SwitchCompat>(R.id.gestureSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
      if (mBroadcasting) {
        mBroadcasting = false
        return@setOnCheckedChangeListener
      }
      // Keep the old state until GestureSetFragment reports the change back
      buttonView.isChecked = !isChecked
      val extras = Bundle()
      extras.putString(BaseConstant.FRAGMENT_NAME, GestureSetFragment::class.java.name)
      val params = Bundle()
      // Switching on asks to set up a gesture (INIT) and switching off asks to remove it (CLOSE).
      // For example, with lock false, turning it on reverts the switch to off and sends INIT.
      params.putInt(GestureSetFragment.STATUS, if (isChecked) GestureSetFragment.INIT else GestureSetFragment.CLOSE)
      extras.putBundle(BaseConstant.FRAGMENT_BUNDLE, params)
      val intent = Intent(context, CommonFragmentActivity::class.java)
      intent.putExtras(extras)
      startActivityForResult(intent, BaseFragment.DEFAULT_REQUEST_CODE)
      mBroadcasting = false
    }
    this.view.findViewById<LinearLayout>(R.id.changeGesture).setOnClickListener {
      onChangeGesture()
    }
    this.view.findViewById<LinearLayout>(R.id.forgetGesture).setOnClickListener {
      onForgetGesture()
    }
  }

  private fun updateUI() {
    // The change and forget rows are shown only while a gesture lock is set.
    view.findViewById<LinearLayout>(R.id.changeGesture).visibility = if (lock) View.VISIBLE else View.GONE
    view.findViewById<LinearLayout>(R.id.forgetGesture).visibility = if (lock) View.VISIBLE else View.GONE
  }

  private fun onChangeGesture() {
    val extras = Bundle()
    extras.putString(BaseConstant.FRAGMENT_NAME, GestureSetFragment::class.java.name)
    val params = Bundle()
    params.putInt(GestureSetFragment.STATUS, GestureSetFragment.CHANGE)
    extras.putBundle(BaseConstant.FRAGMENT_BUNDLE, params)
    val intent = Intent(context, CommonFragmentActivity::class.java)
    intent.putExtras(extras)
    startActivityForResult(intent, BaseFragment.DEFAULT_REQUEST_CODE)
  }

  private fun onForgetGesture() {
    AlertDialog.Builder(context)
        .setTitle(R.string.prompt)
        .setMessage(R.string.forgetPasswordPrompt)
        .setNegativeButton(R.string.cancel, this)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, this)
        .show()
  }

  override fun onClick(dialog: DialogInterface?, which: Int) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      (context.applicationContext as App).cleanCache()
      activity.finish()
    }
    dialog?.dismiss()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      // Null data gives a null status, which matches no branch, so lock stays as it was.
      val status = data?.getIntExtra(GestureSetFragment.STATUS, 0)
      if (status == GestureSetFragment.INIT) {
        lock = true
        mBroadcasting = true
        view.findViewById<SwitchCompat>(R.id.gestureSwitch).isChecked = true
        updateUI()
      } else if (GestureSetFragment.CLOSE == status) {
        lock = false
        mBroadcasting = true
        view.findViewById<SwitchCompat>(R.id.gestureSwitch).isChecked = false
        updateUI()
      } else if (GestureSetFragment.CHANGE == status) {

      }
    }
  }
}
