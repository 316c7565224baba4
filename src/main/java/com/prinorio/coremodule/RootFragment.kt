/*
 * Shows a module home screen: a grid of fixed tiles with the user's name, where pull-to-refresh
 * fetches the to-do task list and writes its size onto the first tile. onCreateView styles the
 * host activity's title bar, and onViewCreated binds the grid adapter, the click listener and the
 * refresh handler, then fills the grid from dataList. onResume starts a refresh on every resume.
 * Each refresh subscription goes into compositeDisposable, which onDestroyView clears. A tapped
 * tile's type string picks a list fragment that CommonFragmentActivity opens; other types get an
 * alert dialog.
 */
package com.prinorio.coremodule

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.baselibrary.ext.Preference
import com.prinorio.baselibrary.fragment.BaseFragment
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.widget.NoScrollGridView
import com.prinorio.coremodule.adapter.CoreModuleHomeAdapter
import com.prinorio.coremodule.fragment.ContractListFragment
import com.prinorio.coremodule.fragment.FlowListFragment
import com.prinorio.coremodule.fragment.LendingListFragment
import com.prinorio.coremodule.fragment.OverdueListFragment
import com.prinorio.coremodule.fragment.PayInfoListFragment
import com.prinorio.coremodule.fragment.QueryListFragment
import com.prinorio.coremodule.fragment.TodoListFragment
import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.android.schedulers.AndroidSchedulers

class RootFragment : BaseFragment(), AdapterView.OnItemClickListener {


    /**
     * Created in onViewCreated; callers use safe calls, so before that point clicks and refresh
     * results change nothing in the grid.
     */
    var adapter: CoreModuleHomeAdapter? = null
    /**
     * Read through the Preference delegate under key "userName", with an empty default, and shown
     * once in onViewCreated.
     */
    private val uName: String by Preference("userName", "", CoreModule.name)

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The non-null assertion throws if the framework passes no inflater; attachToRoot is false
        // because the fragment manager attaches the returned view itself.
        val inflate = inflater!!.inflate(R.layout.core_module_fragment, container, false)
        // The title bar belongs to the host activity's layout, not this fragment's, so the host
        // must contain main_titlebar or this call throws.
        activity.findViewById<View>(R.id.main_titlebar).apply {
            visibility = View.VISIBLE
            setBackgroundResource(R.color.moduleColor)
        }

        activity.setTitle(R.string.module_name)
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        return inflate
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CoreModuleHomeAdapter(context)
        this.view.findViewById<NoScrollGridView>(R.id.gridView).adapter = adapter
        this.view.findViewById<NoScrollGridView>(R.id.gridView).onItemClickListener = this
        this.view.findViewById<TextView>(R.id.userName).text = uName
        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).setPtrHandler(object :
            PtrHandler {
            // The pull check uses the grid rather than the content view, so a pull starts a
            // refresh only when the grid is scrolled to its top.
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                return PtrDefaultHandler.checkContentCanBePulledDown(
                    frame,
                    this@RootFragment.view.findViewById<NoScrollGridView>(R.id.gridView),
                    header
                )
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // The observer runs on the main thread so that the progress UI, the adapter and
                // refreshComplete are touched on the UI thread.
                val disposable = CoreModuleApi.todoTaskList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            showLoading()
                        }
                        .doAfterTerminate {
                            run {
                                // Only touch the views while the fragment is still attached and shown
                                if (activity != null && isVisible && !activity.isFinishing) {
                                    this@RootFragment.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                                }
                                // Runs even when the views are gone, so the loading indicator
                                // shown on subscribe is always paired with a hide.
                                hideLoading()
                            }
                        }
                        .subscribe({result, throwable ->
                            run {
                                throwable?.printStackTrace()
                                if (throwable == null) {
                                    dataList[0].unRead = result.size
                                    // Clearing and re-adding the same list makes the adapter
                                    // redraw with the new unRead value.
                                    adapter?.clear()
                                    adapter?.addAll(dataList)
                                }
                            }
                        })
                // Tracked so onDestroyView can dispose a request that is still running once the
                // view is gone.
                compositeDisposable.add(disposable)
            }

        })
        // Fills the grid at once with the default counts, before the first refresh finishes.
        adapter?.addAll(dataList)
        CoreModuleApi.todoTaskList()
    }

    override fun onResume() {
        super.onResume()
        // autoRefresh calls onRefreshBegin, so the to-do count is fetched again each time the user
        // returns to this screen.
        view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes pending refresh requests so their callbacks do not run against a destroyed
        // view.
        compositeDisposable.clear()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Null when the adapter is missing; a null type falls through to the else branch.
        val type = adapter?.getItem(position)?.type
        var bundle: Bundle? = null
        // The seven known types differ only in the fragment class name passed through
        // FRAGMENT_NAME; CommonFragmentActivity reads that extra to host the fragment. The "add"
        // tile has no branch, so it gets the dialog.
        when (type) {
            "todo" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, TodoListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "flow" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, FlowListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "project" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, QueryListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "contract" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, ContractListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "lending" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, LendingListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "collect" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, PayInfoListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            "overdue" -> {
                val intent = Intent(
                    context,
                    CommonFragmentActivity::class.java
                )
                intent.putExtra(BaseConstant.FRAGMENT_NAME, OverdueListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
            else ->
                AlertDialog.Builder(context).setTitle("提示").setMessage("当前模块尚未开放,敬请期待")
                    .setPositiveButton("确定", null).show()
        }
    }

    val dataList by lazy {
        listOf(
            SimpleItem().apply {
                title = "待办事项"
                iconRes = R.drawable.wicon_todo
                iconSize = DensityUtil.dip2px(20f)
                type="todo"
            },
            SimpleItem().apply {
                title = "流程查询"
                iconRes = R.drawable.wicon_flow
                iconSize = DensityUtil.dip2px(20f)
                type="flow"
            },
            SimpleItem().apply {
                title = "项目查询"
                iconRes = R.drawable.wicon_project
                iconSize = DensityUtil.dip2px(20f)
                type="project"
            },
            SimpleItem().apply {
                title = "合同查询"
                iconRes = R.drawable.wicon_contract
                iconSize = DensityUtil.dip2px(20f)
                type="contract"
            },
            SimpleItem().apply {
                title = "放款查询"
                iconRes = R.drawable.wicon_lending
                iconSize = DensityUtil.dip2px(20f)
                type="lending"
            },
            SimpleItem().apply {
                title = "收款查询"
                iconRes = R.drawable.wicon_collect
                iconSize = DensityUtil.dip2px(20f)
                type="collect"
            },
            SimpleItem().apply {
                title = "逾期查询"
                iconRes = R.drawable.wicon_overtime
                iconSize = DensityUtil.dip2px(20f)
                type="overdue"
            },
            SimpleItem().apply {
                title = "添加模块"
                iconRes = R.drawable.wicon_add
                iconSize = DensityUtil.dip2px(20f)
                type="add"
            }
        )
    }
}
