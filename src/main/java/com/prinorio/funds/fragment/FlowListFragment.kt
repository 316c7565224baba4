package com.prinorio.funds.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.util.ScreenInfo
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
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import java.net.URLEncoder

class FlowListFragment : BaseListFragment() {

    /**
     * Horizontal padding in pixels, from 20dp, put on both sides of each tab.
     */
    private val tabPadding = DensityUtil.dip2px(20f)
    /**
     * Order matters: the keys give the tab labels left to right, and the values are read back by
     * the same position through elementAtOrNull(currentIndex). mapOf keeps insertion order, so
     * currentIndex runs from 0 to 5.
     */
    val procDefKeys = mapOf(
            "融资审批" to "hb_audit",
            "用印审批" to "fund_special",
            "内部调拨" to "internal_fund_transfer",
            "内部借款" to "internal_borrowing",
            "对外支付" to "ext_pay",
            "非同名账户还本付息" to "no_prin_int_pay"
    )
    /**
     * Position of the selected tab. It is both an index into procDefKeys and the child index in
     * tabContainer, because tabs are added in key order.
     */
    var currentIndex = 0
    /**
     * Becomes false once a page returns fewer than PAGE_SIZE items, which stops loadData.
     * refreshData sets it back to true.
     */
    private var hasMore = true

    /** The page request on its way, if any: a refresh drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.funds_flow_list_fragment, container, false)

        setupTitleBar()

        return view
    }

    /**
     * Styles the host activity's title bar. The cast throws unless the host is a
     * CommonFragmentActivity.
     */
    private fun setupTitleBar() {
        activity.title = "流程查询"
        (activity as CommonFragmentActivity).setCustomTitleColor(resources.getColor(R.color.appColor))
        val titleBar = activity.findViewById<View>(R.id.main_titlebar)
        titleBar.visibility = View.VISIBLE
        titleBar.setBackgroundColor(Color.parseColor("#e8feff"))
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before autoRefresh, since the first tab must exist and be selected before data
        // loads.
        initTabs()

        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).run {
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Checks listView rather than the content argument, so a pull starts only when
                    // the list is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    refreshData()
                }
            })
        }
        // The adapter is attached before autoRefresh so the first results have somewhere to go.
        listAdapter = mAdapter
        mAdapter.isFlow()
        // Starts the pull header programmatically, which calls onRefreshBegin and so loads page 1
        // of the first tab.
        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)

        // Loads the next page once the list is scrolled to its last item and comes to rest
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {

            // Kept current by onScroll and read only when scrolling stops.
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

                // Example: with 50 items and position 49 last visible, 49 + 1 == 50, so coming to
                // rest loads more. loadData itself does nothing while hasMore is false or a
                // request is pending.
                if ((mLastVisiblePosition + 1) == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadData()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }
        })
    }

    private fun initTabs() {
        // Builds one TextView tab per key, in map order, inside the horizontal strip.
        procDefKeys.keys.forEach {
            val tab = TextView(context)
            tab.gravity = Gravity.CENTER
            tab.setPadding(tabPadding, 0, tabPadding, 0)
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // A color state list, so the tab's color follows its isSelected flag.
            tab.setTextColor(resources.getColorStateList(R.color.flow_tab_title_color))
            tab.text = it
            val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            view.findViewById<LinearLayout>(R.id.tabContainer).addView(tab, lp)
            tab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(tabView: View?) {
                    // Deselects the old tab, using currentIndex as the child index, before any
                    // index changes.
                    view.findViewById<LinearLayout>(R.id.tabContainer).getChildAt(currentIndex).isSelected = false
                    (tabView as TextView).setSelected(true)
                    // Finds the index by matching the tab's text against the keys, so the labels
                    // must stay unique.
                    val tmpIndex = procDefKeys.keys.indexOf(tabView.getText())
                    val scrollX = view.findViewById<HorizontalScrollView>(R.id.hsv).scrollX
                    val rightX = tabView.right
                    // Scroll the tab strip so the selected tab is fully visible
                    var diffX = ScreenInfo.instance.getScreenWidth() + scrollX - rightX
                    if (diffX < 0) {
                        view.findViewById<HorizontalScrollView>(R.id.hsv).smoothScrollTo(view.findViewById<HorizontalScrollView>(R.id.hsv).scrollX - diffX, view.findViewById<HorizontalScrollView>(R.id.hsv).scrollY)
                    }
                    // Left edge check. Example: tab left 100, scrollX 300 gives diffX -200, so the
                    // strip scrolls to 100.
                    diffX = tabView.left - view.findViewById<HorizontalScrollView>(R.id.hsv).scrollX
                    if (diffX < 0) {
                        view.findViewById<HorizontalScrollView>(R.id.hsv).smoothScrollTo(view.findViewById<HorizontalScrollView>(R.id.hsv).scrollX + diffX, view.findViewById<HorizontalScrollView>(R.id.hsv).scrollY)
                    }
                    // Tapping the tab that is already selected only scrolls; it does not reload.
                    if (tmpIndex != currentIndex) {
                        currentIndex = tmpIndex
                        refreshData()
                    }
                }

            })
        }
        currentIndex = 0
        // Marks the first tab as selected to match currentIndex = 0.
        view.findViewById<LinearLayout>(R.id.tabContainer).getChildAt(currentIndex).isSelected = true
    }

    /**
     * Next page to request. It starts at 1 and advances only after a full page arrives.
     */
    var currentPage = 1
    private fun refreshData() {
        currentPage = 1
        hasMore = true
        // Drops any pending page request, so a late result from a previous tab or page cannot land
        // after this one.
        pageRequest?.dispose()
        compositeDisposable.add(
                FundsModuleApi.flowList(currentPage, PAGE_SIZE, procDefKeys.values.elementAtOrNull(currentIndex)!!)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            showLoading()
                        }
                        .doAfterTerminate {
                            // The callback can run after the fragment leaves the screen, so
                            // refreshComplete is called only while the view is still shown. The
                            // header is then folded back.
                            if (this.activity != null && isVisible && !activity.isFinishing) {

                                view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame)
                                        .refreshComplete()
                            }
                            hideLoading()
                        }
                        .subscribe(BiConsumer<List<ProjectInfo>, Throwable> { result, error ->

                    if (error != null)
                        error.printStackTrace()
                    if (error == null) {
                        result.forEach {
                            // Tags each item with the key that is current when the result arrives.
                            // onListItemClick later reads this tag for ext_pay and
                            // no_prin_int_pay.
                            it.procDefKey = procDefKeys.values.elementAtOrNull(currentIndex)!!
                        }
                        // Example: 50 items make hasMore true and move currentPage from 1 to 2. 30
                        // items make it false and leave the page where it is.
                        hasMore = result.size == PAGE_SIZE

                        with(mAdapter) {
                            // A refresh replaces the list, while loadData appends to it.
                            clear()
                            addAll(result)
                        }
                        if (hasMore)
                            currentPage++
                    } else {
                        ToastUtil.show("加载失败请重试")
                    }
                }).also { pageRequest = it }
        )
    }

    private fun loadData() {
        // The condition holds when pageRequest is null or already disposed. A single's observer
        // reports disposed once it has terminated, so this means no request is in flight.
        if (hasMore && pageRequest?.isDisposed != false) {
            // No request, not even a refresh, is in flight here; this drops the finished ones.
            compositeDisposable.clear()
            compositeDisposable.add(
                    FundsModuleApi.flowList(currentPage, PAGE_SIZE, procDefKeys.values.elementAtOrNull(currentIndex)!!)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe {
                                showLoading()
                            }
                            .doAfterTerminate {
                                if (this.activity != null && isVisible && !activity.isFinishing)
                                    view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                                hideLoading()
                            }
                            .subscribe(BiConsumer<List<ProjectInfo>, Throwable> { result, error ->

                        if (error != null)
                            error.printStackTrace()
                        if (error == null) {
                            result.forEach {
                                it.procDefKey = procDefKeys.values.elementAtOrNull(currentIndex)!!
                            }
                            hasMore = result.size == PAGE_SIZE
                            // Appends below the existing rows, unlike refreshData, which clears
                            // them first.
                            mAdapter.addAll(result)
                            if (hasMore)
                                currentPage++
                        } else {
                            ToastUtil.show("加载失败请重试")
                        }
                    }).also { pageRequest = it }
            )
        }
    }

    /**
     * Lazy, so the adapter is created on first use in onViewCreated, when context is available.
     */
    val mAdapter by lazy { TodoListAdapter(context) }

    /**
     * Builds the detail URL from the currently selected tab's key plus the tapped item's fields,
     * then opens it in a web fragment.
     */
    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {

        val item = mAdapter.getItem(position)

        val paramsList = emptyList<String>().toMutableList()
        // Picks the page's flowType per key. For ext_pay and no_prin_int_pay it uses the item's
        // procDefKey, set when the item was loaded.
        val flowType: String = when (procDefKeys.values.elementAtOrNull(currentIndex)) {
            "fund_special" -> {
                "sealApply"
            }
            "internal_fund_transfer" -> {
                "transfer"
            }
            "internal_borrowing" -> {
                "internal"
            }
            "ext_pay" -> {
                item.procDefKey.toString()
            }
            "no_prin_int_pay" -> {
                item.procDefKey.toString()
            }
            "hb_audit" -> {
                "detailInfo"
            }
            else -> ""
        }
        paramsList.add("flowType=${checkParams(flowType)}")
        // The item's businessId is sent under the name Id.
        paramsList.add("Id=${checkParams(item.businessId)}")
        // fund_special reads procInsId, while every other key reads processInstanceId.
        when (procDefKeys.values.elementAtOrNull(currentIndex)) {
            "fund_special" -> {
                paramsList.add("procInsId=${checkParams(item.procInsId)}")
            }
            "internal_fund_transfer" -> {
                paramsList.add("procInsId=${checkParams(item.processInstanceId)}")
            }
            "internal_borrowing" -> {
                paramsList.add("procInsId=${checkParams(item.processInstanceId)}")
            }
            "ext_pay" -> {
                paramsList.add("procInsId=${checkParams(item.processInstanceId)}")
            }
            "no_prin_int_pay" -> {
                paramsList.add("procInsId=${checkParams(item.processInstanceId)}")
            }
            "hb_audit" -> {
                paramsList.add("procInsId=${checkParams(item.processInstanceId)}")
            }
        }
        paramsList.add("taskId=${checkParams(item.taskId)}")
        paramsList.add("signedByBoth=${checkParams(item.signedByBoth)}")
        // The heading is sent as one encoded value, for example procDefName "A" and heading "B"
        // give "A-B". A null procDefName with a non-null heading concatenates as "null-B".
        if (item.heading != null) {
            paramsList.add("heading=${checkParams(item.procDefName + "-" + item.heading)}")
        } else {
            paramsList.add("heading=${checkParams(item.procDefName)}")
        }

        // For example,
        // flowType=transfer&Id=...&procInsId=...&taskId=...&signedByBoth=...&heading=....
        val params = paramsList.joinToString("&")

        // Each key maps to its own query page under FundsModuleApi.HOST. The else branch is
        // reached only if currentIndex falls outside procDefKeys.
        val url: String = when (procDefKeys.values.elementAtOrNull(currentIndex)) {
            "fund_special" -> {
                FundsModuleApi.HOST + "leasecore/fundAPP/html/Official_license_query.html?" + params
            }
            "internal_fund_transfer" -> {
                FundsModuleApi.HOST + "leasecore/fundAPP/html/Internal_fund_allocation_query.html?" + params
            }
            "internal_borrowing" -> {
                FundsModuleApi.HOST + "leasecore/fundAPP/html/Internal_borrowing_query.html?" + params
            }
            "ext_pay" -> {
                FundsModuleApi.HOST + "leasecore/fundAPP/html/Outgoing_Payments_query.html?" + params
            }
            "no_prin_int_pay" -> {
                FundsModuleApi.HOST + "leasecore/fundAPP/html/Non_Namesake_query.html?" + params
            }
            "hb_audit" -> {
                FundsModuleApi.HOST + "leasecore/fundAPP/html/contract_approval_process_query.html?" + params
            }
            else -> ""
        }

        // The URL, title and colors go to the hosted fragment through the FRAGMENT_BUNDLE extra.
        val bd = Bundle()
        bd.putString("url", url)
        bd.putString("title", "流程查询")
        bd.putInt("titleColor", Color.parseColor("#0f2c66"))
        bd.putInt("navColor", Color.parseColor("#e8feff"))
        val intent = Intent(context, CommonFragmentActivity::class.java)
        // CommonFragmentActivity receives the fragment to host by its class name.
        intent.putExtra(BaseConstant.FRAGMENT_NAME, TodoWebFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bd)
        startActivity(intent)
    }

    // URL-encodes a query value; null or empty values are sent as "(null)"
    private fun checkParams(key: String?): String {
        return if (key?.isNotEmpty() == true) {
            // Uses form encoding, so "a b" is sent as "a+b" and the heading's "-" stays as it is.
            URLEncoder.encode(key, "utf-8")
        } else {
            "(null)"
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes every pending request, so no callback reaches the destroyed view.
        compositeDisposable.clear()
    }

    companion object {
        /**
         * The setter is private, so only the companion can change the size. Both requests send it,
         * and hasMore compares each result against it.
         */
        var PAGE_SIZE = 50
            private set
    }

}
