package com.prinorio.funds.fragment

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
import com.prinorio.funds.FundsModuleApi
import com.prinorio.funds.R
import com.prinorio.funds.adapter.TodoListAdapter
import com.prinorio.funds.entity.ProjectInfo
import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import java.net.URLEncoder

class TodoListFragment : BaseListFragment() {

    /**
     * Created on first use; it is the one list that refreshes fill and clicks read from.
     */
    val mAdapter by lazy { TodoListAdapter(context) }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A null inflater yields a null view.
        val view = inflater?.inflate(R.layout.funds_todo_list_fragmet, container, false)
        setupTitleBar()
        return view
    }

    private fun setupTitleBar() {
        activity.title = "待办事项"
        // The host must be a CommonFragmentActivity, or this cast throws.
        val mActivity = activity as CommonFragmentActivity
        mActivity.setCustomTitleColor(resources.getColor(R.color.appColor))
        // The title bar belongs to the activity, not to this fragment's layout.
        activity.findViewById<View>(R.id.main_titlebar).run {
            visibility = View.VISIBLE
            setBackgroundColor(Color.parseColor("#e8feff"))
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh frame must exist in the inflated layout.
        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame)
            .apply {
                setPtrHandler(object : PtrHandler {
                    override fun checkCanDoRefresh(
                        frame: PtrFrameLayout,
                        content: View,
                        header: View
                    ): Boolean {
                        // Tests the list view rather than the content argument, so a pull starts a
                        // refresh only when the list is scrolled to its top.
                        return PtrDefaultHandler.checkContentCanBePulledDown(
                            frame,
                            listView,
                            header
                        )
                    }

                    override fun onRefreshBegin(frame: PtrFrameLayout) {

                        // The loading indicator shows on subscribe, and the result consumer runs
                        // before the doAfterTerminate step that stops the spinner and hides
                        // loading.
                        val apiDisposable =
                            FundsModuleApi.todoTaskList()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { showLoading() }
                                .doAfterTerminate {
                                    // Only finish the pull-to-refresh animation while the fragment is still shown
                                    if (activity != null && isVisible && !activity.isFinishing) {
                                        // Looked up again here because the frame captured by the
                                        // handler is only known inside the callbacks.
                                        this@TodoListFragment.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame)
                                            .refreshComplete()
                                    }
                                    hideLoading()
                                }
                                .subscribe { list, error ->
                                    error?.printStackTrace()
                                    // Clearing first keeps repeated refreshes from duplicating
                                    // rows.
                                    if (null == error) {
                                        mAdapter.clear()
                                        mAdapter.addAll(list)
                                    } else {
                                        ToastUtil.show("加载失败请重试")
                                    }
                                }
                        // Kept in compositeDisposable with the fragment's other subscriptions.
                        compositeDisposable.add(apiDisposable)
                    }
                })
            }
        listAdapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from a task page reloads the list through
        // onRefreshBegin.
        view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame)
            .autoRefresh(true)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val projectInfo = mAdapter.getItem(position)
        // Any key not listed falls back to the Non_Namesake page.
        val urlPage = when (projectInfo.procDefKey) {
            "internal_fund_transfer" -> "${FundsModuleApi.HOST}leasecore/fundAPP/html/Internal_fund_allocation.html"
            "ext_pay" -> "${FundsModuleApi.HOST}leasecore/fundAPP/html/Outgoing_Payments.html"
            "fund_special" -> "${FundsModuleApi.HOST}leasecore/fundAPP/html/Official_license.html"
            "hb_audit" -> "${FundsModuleApi.HOST}leasecore/fundAPP/html/contract_approval_process.html"
            "internal_borrowing" -> "${FundsModuleApi.HOST}leasecore/fundAPP/html/Internal_borrowing.html"
            else -> "${FundsModuleApi.HOST}leasecore/fundAPP/html/Non_Namesake.html"
        }

        // Parameters are joined with "&", so a transfer task yields something like
        // "flowType=transfer&Id=…&procInsId=…&taskId=…&taskDefKey=…&signedByBoth=…".
        val keyQuery = mutableListOf<String>().apply {
            add("flowType=${getFlowType(projectInfo)}")
            // Text ids are URL-encoded, while signedByBoth is added as is.
            add("Id=${projectInfo.businessId?.let { URLEncoder.encode(it, "utf-8") }}")
            add("procInsId=${projectInfo.procInsId?.let { URLEncoder.encode(it, "utf-8") }}")
            add("taskId=${projectInfo.taskId?.let { URLEncoder.encode(it, "utf-8") }}")
            add("taskDefKey=${projectInfo.taskDefKey?.let { URLEncoder.encode(it, "utf-8") }}")
            add("signedByBoth=${projectInfo.signedByBoth}")
            // Only these two flows get a heading, built from a fixed flow label plus the task
            // heading and encoded as one value.
            if (projectInfo.procDefKey == "hb_audit") {
                add("heading=" + URLEncoder.encode("融资合同审批流程-${projectInfo.heading}", "utf-8"))
            } else if (projectInfo.procDefKey == "fund_special") {
                add("heading=" + URLEncoder.encode("用印审批流程-${projectInfo.heading}", "utf-8"))
            }
        }.joinToString("&")

        val bundle = Bundle().apply {
            // The query is appended after "?" to the page chosen above.
            putString("url", "$urlPage?$keyQuery")
            putString("title", "待办事项")
            putInt("titleColor", Color.parseColor("#0f2c66"))
            putInt("navColor", Color.parseColor("#e8feff"))
        }
        // CommonFragmentActivity creates the fragment named by class and passes it this bundle.
        val intent = Intent(context, CommonFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, TodoWebFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

        startActivity(intent)
    }

    /**
     * Four keys map to fixed flow names; any other key passes through URL-encoded, and a null key
     * here throws from the non-null assertion.
     */
    private fun getFlowType(projectInfo: ProjectInfo): String =
        when (projectInfo.procDefKey) {
            "internal_borrowing" -> "internal"
            "fund_special" -> "sealApply"
            "hb_audit" -> "detailInfo"
            "internal_fund_transfer" -> "transfer"
            else -> projectInfo.procDefKey?.let { URLEncoder.encode(it, "utf-8") }!!
        }

}
