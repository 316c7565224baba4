package com.prinorio.coremodule.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.coremodule.CoreModuleApi
import com.prinorio.coremodule.R
import com.prinorio.coremodule.adapter.TodoListAdapter
import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.android.schedulers.AndroidSchedulers

class TodoListFragment : BaseListFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.todo_list_fragment, container, false)

        setupTitleBar()
        return view

    }

    private fun setupTitleBar() {
        // This changes the host activity's title bar, so the host must be a CommonFragmentActivity
        // and must contain main_titlebar.
        activity.title = "待办事项"

        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        val mainTitleBar = activity.findViewById<View>(R.id.main_titlebar)
        mainTitleBar.visibility = View.VISIBLE
        mainTitleBar.setBackgroundResource(R.color.moduleColor)
    }

    /**
     * The adapter is created on first use, which needs the context to be non-null. That first use
     * comes in onViewCreated.
     */
    val mAdapter: TodoListAdapter by lazy { TodoListAdapter(context!!) }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Checks the list view rather than the content view, so a pull starts a refresh
                // only when the list is scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                val disposable = CoreModuleApi.todoTaskList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showLoading() }
                    .doAfterTerminate {
                        // Only touch the pull-to-refresh view while the fragment is still showing
                        if (activity != null && isVisible && !activity.isFinishing)
                            this@TodoListFragment.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                        hideLoading()
                    }
                    .subscribe { result, error ->
                        error?.printStackTrace()
                        if (error == null) {
                            // Clearing first makes a refresh replace the list instead of appending
                            // to it. On error the current items stay as they are.
                            mAdapter.clear()
                            mAdapter.addAll(result)
                        } else {
                            ToastUtil.show("加载失败请重试")
                        }
                    }
                compositeDisposable.add(disposable)
            }
        })
        listAdapter = mAdapter
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning from the approval page reloads the list.
        // autoRefresh(true) starts the pull-to-refresh flow, which calls onRefreshBegin.
        view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {

        val bundle = Bundle().apply {
            val item = mAdapter.getItem(position)
            putString("url", CoreModuleApi.HOST + "lbms/mobile/Project_approval_process.html?flowContextId=" + item.flowContextId + "&processDefId=" + item.processDefId)
            putInt("navColor", resources.getColor(R.color.moduleColor))
        }
        Intent(context, CommonFragmentActivity::class.java).apply {
            putExtra(BaseConstant.FRAGMENT_NAME, TodoWebFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

            startActivity(this)
        }
    }
}
