package com.prinorio.funds

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.baselibrary.fragment.BaseFragment
import com.prinorio.baselibrary.util.AlertUtil
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.funds.adapter.FundsHomeAdapter
import com.prinorio.funds.fragment.FlowListFragment
import com.prinorio.funds.fragment.RepayListFragment
import com.prinorio.funds.fragment.TodoListFragment
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.funds_root_fragment.*

class RootFragment : BaseFragment(), AdapterView.OnItemClickListener {
    val dataList: List<SimpleItem>  by lazy {
        val todoItem = SimpleItem()
        todoItem.title = "待办事项"
        todoItem.iconRes = R.drawable.b_f_todo
        todoItem.iconSize = DensityUtil.dip2px(80f)
        todoItem.type = "todo"

        val flowItem = SimpleItem()
        flowItem.title = "流程查询"
        flowItem.iconRes = R.drawable.b_f_flow
        flowItem.iconSize = DensityUtil.dip2px(80f)
        flowItem.type = "flow"

        val repayItem = SimpleItem()
        repayItem.title = "还本付息"
        repayItem.iconRes = R.drawable.b_f_serving
        repayItem.iconSize = DensityUtil.dip2px(80f)
        repayItem.type = "repay"

        val addItem = SimpleItem()
        addItem.title = "添加模块"
        addItem.iconRes = R.drawable.b_f_add
        addItem.iconSize = DensityUtil.dip2px(80f)
        addItem.type = "add"

        listOf(todoItem, flowItem, repayItem, addItem)
    }

    val adapter: FundsHomeAdapter by lazy {
        // Reads context with !!, so the first access must happen after the fragment is attached;
        // here that is onViewCreated.
        FundsHomeAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater!!.inflate(R.layout.funds_root_fragment, container, false)
        // Shows the host's title bar in the module colour; the cast below requires the host
        // activity to be a CommonFragmentActivity.
        activity.findViewById<View>(R.id.main_titlebar).apply {
            visibility = View.VISIBLE
            setBackgroundColor(Color.parseColor(FundsModule.moduleColor))
        }
        activity.title = FundsModule.navName
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store_house_ptr_frame.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // The view id container is passed as the content, so pulling is allowed only when
                // that list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, container, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {

                // Disposes the previous pair of requests first, so that a repeated refresh, such
                // as the one from every onResume, does not deliver stale results.
                compositeDisposable.clear()
                // Both requests run side by side and each calls refreshComplete in doFinally, so
                // the header closes when the first one ends; the activity and visibility check
                // avoids touching the view after the screen has gone.
                val todoListDisposable = FundsModuleApi.todoTaskList().observeOn(AndroidSchedulers.mainThread()).doFinally {
                    if (activity != null && isVisible && !activity!!.isFinishing) {
                        store_house_ptr_frame.refreshComplete()
                    }
                }.subscribe { todoTaskList, error ->
                    error?.printStackTrace()
                    if (error == null) {
                        dataList[0].unRead = todoTaskList.size
                        adapter?.clear()
                        adapter?.addAll(dataList)
                    }
                }


                compositeDisposable.add(FundsModuleApi.repayList().observeOn(AndroidSchedulers.mainThread()).doFinally {
                    if (activity != null && isVisible && !activity!!.isFinishing) {
                        store_house_ptr_frame.refreshComplete()
                    }
                }.subscribe { repayList, error ->
                    error?.printStackTrace()
                    if (error == null) {
                        dataList[2].unRead = repayList.size
                        adapter?.clear()
                        adapter?.addAll(dataList)
                    }
                })

                // Tracked with the repay request, so the next clear cancels both.
                compositeDisposable.add(todoListDisposable)

            }
        })
        // Fills the list before any result arrives, so the tiles show with their default counts
        // until a refresh completes.
        adapter.addAll(dataList)
        container.adapter = adapter
        container.onItemClickListener = this
    }

    override fun onResume() {
        super.onResume()
        // Runs onRefreshBegin each time the screen returns, so the counts reload after coming back
        // from a list screen.
        store_house_ptr_frame.autoRefresh()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Relies on the adapter holding dataList in the same order.
        val simpleItem = dataList[position]
        when (simpleItem.type) {
            "todo" -> {
                val bundle: Bundle? = null
                // Each branch opens the same host activity and names the fragment class to show;
                // the bundle extra is null.
                val intent = Intent(context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, TodoListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "flow" -> {
                val bundle: Bundle? = null
                val intent = Intent(context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, FlowListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "repay" -> {
                val bundle: Bundle? = null
                val intent = Intent(context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, RepayListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "add" -> {
                // The add tile only shows an alert and opens no screen.
                AlertUtil.unSupportAlert(context)
            }
        }
    }
}
