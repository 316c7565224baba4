/*
 * Shows a home grid of five system entries, opens the matching module screen or an external app
 * when one is tapped, and keeps per-entry unread counts and an update prompt current. onCreate
 * fills the adapter from the fixed list, and each onResume refreshes unread counts from
 * App.modules, writing into that list by position. onResume also starts an update check whose
 * Disposable onDestroy disposes. Tapping the data entry launches another app and, if that launch
 * throws, copies an APK from assets to external storage and hands it to the installer. Back must
 * be pressed twice within two seconds to leave.
 */
package com.prinorio.leasing

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import com.prinorio.baselibrary.BaseApplication
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.BaseActivity
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.baselibrary.module.ModuleHelper
import com.prinorio.baselibrary.util.AlertUtil
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.baselibrary.widget.NoScrollGridView
import com.prinorio.coremodule.CoreModule
import com.prinorio.cost.CostModule
import com.prinorio.funds.FundsModule
import com.prinorio.leasing.adapter.MainGridAdapter
import com.prinorio.leasing.gesture.GesturePasswordFragment
import com.prinorio.leasing.module.ModuleActivity

import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class MainActivity : BaseActivity(), AdapterView.OnItemClickListener {

    private var mainGridAdapter: MainGridAdapter? = null
    /**
     * Entry order matters: updateUnRead pairs entries with App.modules by index and onItemClick
     * picks an entry by grid position, while the type string, not the title, decides what a tap
     * does.
     */
    val list = listOf(
        SimpleItem().apply {
            title = "核心系统"
            iconRes = R.drawable.b_m_leasecore
            iconSize = DensityUtil.dip2px(40f)
            type = "core"
        },
        SimpleItem().apply {
            title = "资金系统"
            iconRes = R.drawable.b_m_funds
            iconSize = DensityUtil.dip2px(40f)
            type = "funds"
        },
        SimpleItem().apply {
            title = "费控系统"
            iconRes = R.drawable.b_m_cost
            iconSize = DensityUtil.dip2px(40f)
            type = "cost"
        },
        SimpleItem().apply {
            title = "数据平台"
            iconRes = R.drawable.b_m_data
            iconSize = DensityUtil.dip2px(40f)
            type = "data"
        },
        SimpleItem().apply {
            title = "添加系统"
            iconRes = R.drawable.b_m_add
            iconSize = DensityUtil.dip2px(40f)
            type = "add"
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        mainGridAdapter = MainGridAdapter(this)
        mainGridAdapter?.addAll(list)
        findViewById<NoScrollGridView>(R.id.container).adapter = mainGridAdapter
        findViewById<TextView>(R.id.copyright).text = getString(R.string.copyright, "1.1.1")
        // The gesture screen opens inside the generic fragment host, which receives the fragment's
        // class name in the bundle under BaseConstant.FRAGMENT_NAME.
        findViewById<TextView>(R.id.GesturePassword).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(BaseConstant.FRAGMENT_NAME, GesturePasswordFragment::class.java.name)
            val intent = Intent(this, CommonFragmentActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        findViewById<NoScrollGridView>(R.id.container).onItemClickListener = this
    }

    override fun onResume() {
        super.onResume()
        updateUnRead()
        // One check at a time: a resume while the answer is on its way starts no second one.
        if (!ignoreUpdate && !dialogShow && updateCheck?.isDisposed != false) updateCheck = checkUpdate()
    }

    override fun onDestroy() {
        updateCheck?.dispose()
        super.onDestroy()
    }

    /**
     * Null or disposed means no check is running; onResume tests it with `!= false` so both cases
     * allow a new check.
     */
    private var updateCheck: Disposable? = null

    /**
     * True from the moment the update dialog is built until either button is pressed, which keeps
     * onResume from starting another check.
     */
    private var dialogShow = false
    /**
     * Set only by the ignore button and kept in a plain field, so it lasts for this activity
     * instance only.
     */
    private var ignoreUpdate = false
    private fun checkUpdate(): Disposable {
        val app = BaseApplication.instance as App
        // aKey from the check is passed unchanged to installUpdate. Because the dialog is not
        // cancelable, only its two buttons reset dialogShow.
        return app.checkUpdate { hasUpdate, aKey ->
            if (hasUpdate) {
                dialogShow = true
                AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("发现新版本，立即前往更新")
                        .setPositiveButton("更新") { _, _ ->
                            app.installUpdate(aKey)
                            dialogShow = false
                        }
                        .setNegativeButton("忽略") { _, _ ->
                            ignoreUpdate = true
                            dialogShow = false
                        }
                        .setCancelable(false)
                        .show()
            }
        }
    }

    private fun updateUnRead() {
        // Each module's position in App.modules.values picks the grid entry it updates. Logged-in
        // modules answer asynchronously, and each answer rebuilds the adapter contents; for
        // example, if the module at index 1 reports 3, the second entry shows 3. Logged-out
        // modules are reset to 0 at once.
        App.modules.values.forEachIndexed({ index, module ->
            if (module.hasLogin()) {
                module.unRead(object : ModuleHelper.unReadListener {
                    override fun getResult(size: Int) {
                        val simpleItem = list[index]
                        simpleItem.unRead = size
                        mainGridAdapter?.clear()
                        mainGridAdapter?.addAll(list)
                    }
                })
            } else {
                list[index].unRead = 0
            }
        })
        // Shows the synchronous zero resets; asynchronous counts refresh through clear and addAll
        // as they arrive.
        mainGridAdapter?.notifyDataSetChanged()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = list[position]
        val i = Intent()
        // Explicit component for an external app's index activity; only the data branch uses it.
        val cn = ComponentName("com.esen.esenface", "com.esen.esenface.login.activity.IndexActivity")
        i.component = cn
        when (item.type) {
            "core" -> {
                val bundle = Bundle()
                bundle.putString(ModuleActivity.MODULE_NAME, CoreModule.name)
                val intent = Intent(this, ModuleActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            "funds" -> {
                val bundle = Bundle()
                bundle.putString(ModuleActivity.MODULE_NAME, FundsModule.name)
                val intent = Intent(this, ModuleActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            "cost" -> {
                val bundle = Bundle()
                bundle.putString(ModuleActivity.MODULE_NAME, CostModule.name)
                val intent = Intent(this, ModuleActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            "data" -> {
                // startActivity throws when that component cannot be resolved, for instance when
                // the app is not installed, which triggers the bundled-APK path.
                try {
                    startActivity(i)
                } catch (e: Exception) {
                    installApp()
                }
            }
            "add" -> AlertUtil.unSupportAlert(this)
        }
    }

    /**
     * Length of the window, in milliseconds, for the second back press.
     */
    private val EXIT_DURATION_BETWEEN_BACKKEY_PRESSED = 2000L

    private var mBackKeyPressedCount = 0
    override fun onBackPressed() {
        exitApp()
    }

    private fun exitApp() {
        // The first press shows a toast and schedules a reset to 0. A second press before the
        // reset reaches 2 and falls through to default back handling. For example, presses at 0 ms
        // and 1500 ms exit; presses at 0 ms and 2500 ms only show the toast again.
        mBackKeyPressedCount++
        if (mBackKeyPressedCount == 2) {
            super.onBackPressed()
        } else {
            ToastUtil.show(R.string.exit_on_the_second_back_key_pressed)
            Handler().postDelayed({ mBackKeyPressedCount = 0 }, EXIT_DURATION_BETWEEN_BACKKEY_PRESSED)
        }
    }

    /**
     * copyApp catches and prints its own errors, so this method always goes on to start the
     * installer for the copied file path.
     */
    private fun installApp() {
        copyApp()
        val file = File(Environment.getExternalStorageDirectory().path + "/temp.apk")
        val mIntent = Intent("android.intent.action.VIEW")
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mIntent.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive")
        startActivity(mIntent)
    }

    private fun copyApp() {
        var input: InputStream? = null
        var output: FileOutputStream? = null
        try {
            //创建输入流对象
            input = assets.open("esenface4phonezmt.apk")
            //创建文件
            val file = File(Environment.getExternalStorageDirectory().path + "/temp.apk")
            // If temp.apk already exists, createNewFile keeps it, and FileOutputStream then
            // truncates it, so an earlier copy is overwritten.
            file.createNewFile()
            //创建文件输出流对象
            output = FileOutputStream(file)
            //创建字节数组
            val temp = ByteArray(1024)
            // Each pass reads up to 1024 bytes and writes exactly the count read, stopping at -1.
            // For example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
            var i = 0
            //当一次读取1KB时返回-1，说明读取结束
            while (i != -1) {
                i = input!!.read(temp)
                if (i == -1) break
                output.write(temp, 0, i)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if (null != input) {
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (null != output) {
                try {
                    output.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
