package com.prinorio.cost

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
import com.prinorio.baselibrary.widget.NoScrollGridView
import com.prinorio.cost.adapter.HomeAdapter
import com.prinorio.cost.fragment.DocumentListFragment
import com.prinorio.cost.fragment.DoneTaskListFragment
import com.prinorio.cost.fragment.QuotaListFragment
import com.prinorio.cost.fragment.TodoListFragment

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers

class RootFragment :BaseFragment(), AdapterView.OnItemClickListener  {

    /**
     * Built on first use and kept for the fragment's life. List order sets grid order, and
     * onItemClick indexes this list by position. Each type string must match a branch in
     * onItemClick. Icons are 80 dp converted to pixels.
     */
    val dataList:List<SimpleItem> by lazy {
        val documentItem:SimpleItem=SimpleItem()
            .apply {
                title="我的单据"
                iconRes=R.drawable.b_c_document
                iconSize=DensityUtil.dip2px(80f)
                type="document"
            }
        val quotaItem:SimpleItem=SimpleItem()
            .apply {
                title="我的额度"
                iconRes=R.drawable.b_c_quota
                iconSize=DensityUtil.dip2px(80f)
                type="quota"
            }
        val todoItem:SimpleItem=SimpleItem()
            .apply {
                title="待办任务"
                iconRes=R.drawable.b_c_todo
                iconSize=DensityUtil.dip2px(80f)
                type="todo"
            }
        val doneTaskItem:SimpleItem=SimpleItem()
            .apply {
                title="已办任务"
                iconRes=R.drawable.b_c_donetask
                iconSize=DensityUtil.dip2px(80f)
                type="donetask"
            }
        val addItem:SimpleItem=SimpleItem()
            .apply {
                title="添加模块"
                iconRes=R.drawable.b_c_add
                iconSize=DensityUtil.dip2px(80f)
                type="add"
            }
        listOf(documentItem,quotaItem,todoItem,doneTaskItem,addItem)
    }
    /**
     * Created on first access in onViewCreated, when the fragment is attached; context!! throws if
     * it is first used while detached.
     */
    val adapter: HomeAdapter by lazy {
        HomeAdapter(context!!)
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view= inflater!!.inflate(R.layout.cost_root_fragment, container, false)
        // The title bar belongs to the host activity, not this fragment's layout, so it is looked
        // up on activity. The cast below requires the host to be a CommonFragmentActivity.
        val headerBar=activity!!.findViewById<View>(R.id.main_titlebar)
        headerBar.visibility=View.VISIBLE
        // Color.parseColor throws IllegalArgumentException if moduleColor is not a colour string
        // it accepts.
        headerBar.setBackgroundColor(Color.parseColor(CostModule.moduleColor))
        activity!!.setTitle(CostModule.navName)
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE) //为标题设置颜色
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).run {
            setPtrHandler(object : PtrHandler {
                // Checks the grid itself rather than the content view passed in, so a pull starts
                // a refresh only while the grid is scrolled to its top.
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, getView()!!.findViewById<NoScrollGridView>(R.id.container), header);
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    // Disposes any request still running from an earlier refresh, so only the
                    // newest one ends the animation.
                    compositeDisposable.clear()
                    val d = CostModuleApi.todoTaskList(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                // doFinally can fire after the fragment is hidden or its activity
                                // is finishing; isVisible is false once the view is gone, which
                                // keeps getView()!! from failing here.
                                if (activity != null && isVisible && !activity!!.isFinishing()) {
                                    getView()!!.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                                }
                            }
                            .subscribe { _, error -> if (error != null) error.printStackTrace() }
                    // Stored so the next refresh's clear() can cancel it.
                    compositeDisposable.add(d)
                }
            })
        }
        adapter.addAll(dataList)
        getView()!!.findViewById<NoScrollGridView>(R.id.container).adapter = adapter
        getView()!!.findViewById<NoScrollGridView>(R.id.container).onItemClickListener=this;
        // Shows the header and calls onRefreshBegin without a user pull, so the request runs each
        // time the view is created.
        getView()!!.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh();
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item=dataList.get(position)
        when(item.type){
            "document"->{
                // Each list branch opens CommonFragmentActivity with the fragment's class name and
                // a null bundle, leaving the host to build that fragment.
                val intent = Intent(this@RootFragment.context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DocumentListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                startActivity(intent)
            }
            "quota"->{
                val intent = Intent(this@RootFragment.context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, QuotaListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                startActivity(intent)
            }
            "todo"->{
                val intent = Intent(this@RootFragment.context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, TodoListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                startActivity(intent)
            }
            "donetask"->{
                val intent = Intent(this@RootFragment.context, CommonFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DoneTaskListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                startActivity(intent)
            }
            "add"->{
                 // The "add" tile opens no screen and only shows this alert.
                 AlertUtil.unSupportAlert(this@RootFragment.context)
            }
        }
    }
}
