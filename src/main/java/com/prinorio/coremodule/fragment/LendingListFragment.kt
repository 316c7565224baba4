/*
 * Shows a paged, filterable list of loan disbursement records, fetched with
 * CoreModuleApi.grantList and shown through LendingListAdapter. A popup menu picks which of three
 * query keys the search text is sent as, and the text box, a date picker, pull-to-refresh and
 * scrolling to the list's end all lead into refreshData. refreshData keeps the shared paging state
 * (currentPage, hasMore, pageRequest): a new query resets it, and a next-page load only adds to
 * it. Tapping a row opens a web page built from that row's fields. Subscriptions are collected in
 * compositeDisposable and cleared when the view is destroyed.
 */
package com.prinorio.coremodule.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.bigkoo.pickerview.TimePickerView
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SpinnerItem
import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.coremodule.CoreModuleApi
import com.prinorio.coremodule.R
import com.prinorio.coremodule.adapter.LendingListAdapter
import com.prinorio.coremodule.entity.ProjectInfo

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer

import java.net.URLEncoder
import java.util.Calendar
import java.util.Date

class LendingListFragment : BaseListFragment() {

    private var menu: PopupWindow? = null
    /**
     * Turns false once a page returns fewer than PAGE_SIZE rows, which stops further next-page
     * loads until a new query resets it.
     */
    private var hasMore = true

    /** The page request on its way, if any: a new query drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null

    val mAdapter by lazy {
        LendingListAdapter(context!!)
    }

    /**
     * Selects which query key the text box value is sent as; the other two keys are sent as empty
     * strings.
     */
    private var mFilterName = CUSTNAME
    /**
     * One-based number of the next page to request; it moves forward only after a full page
     * arrives.
     */
    private var currentPage = 1

    companion object {
        /**
         * A result of exactly this many rows is taken to mean more rows may follow.
         */
        val PAGE_SIZE = 50

        val CUSTNAME = "custName"
        val CONTRACTCODE = "contractCode"
        val STARTPUTDATE = "startPutDate"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater!!.inflate(R.layout.query_list_fragment, container, false)
        // Styles the hosting activity's title bar, so the host must be a CommonFragmentActivity or
        // the cast throws.
        setupTitleBar()
        return v
    }

    private fun setupTitleBar() {
        activity!!.setTitle("放款查询")
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        val titleBar = activity!!.findViewById<View>(R.id.main_titlebar)
        titleBar.visibility = View.VISIBLE
        titleBar.setBackgroundResource(R.color.moduleColor)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMenu()

        // Lets the label take focus, so pickTime can move focus off the edit box.
        getView().findViewById<TextView>(R.id.filterNameView).isFocusable = true
        getView().findViewById<TextView>(R.id.filterNameView).isFocusableInTouchMode = true

        // Returning false leaves the event unconsumed, so the editor's default handling still runs
        // after the search.
        getView().findViewById<EditText>(R.id.filterNameEdt).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                performSearch()
            }
            false
        }

        // In date mode, focusing the box hides the keyboard and opens the picker, which fills in
        // the text.
        getView().findViewById<EditText>(R.id.filterNameEdt).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && mFilterName == STARTPUTDATE) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                pickTime()
            }
        }
        // Clearing the text and reloading sends all three keys empty, so the query runs with no
        // filter.
        getView().findViewById<TextView>(R.id.filterCancel).setOnClickListener { _ ->
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            getView().findViewById<EditText>(R.id.filterNameEdt).text.clear()
            refreshData()
        }

        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Checks the list rather than the content view, so a pull starts a refresh only
                // when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refreshData()
            }

        })

        listAdapter = mAdapter
        // Triggers onRefreshBegin, which performs the first load of page 1.
        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // With 50 rows loaded, the last visible position is 49, and 49 + 1 == 50, so a
                // next page is requested once scrolling stops.
                if (mLastVisiblePosition + 1 == mTotalItem) {
                    // This means the last item is shown on screen
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        loadMore()
                    }
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }

        })

    }

    private fun loadMore() {
        refreshData(true)
    }

    private fun performSearch() {
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        val filterName = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString()
        // Input made only of whitespace starts no query.
        if (filterName.trim().isNotEmpty()) {
            // 调查询接口
            refreshData()
        }
    }

    private fun initMenu() {
        val menuData = listOf(SpinnerItem("客户名称", R.drawable.i_searchtool_custname),
                SpinnerItem("合同编号", R.drawable.i_searchtool_id),
                SpinnerItem("放款日期", R.drawable.i_searchtool_date))
        menu = initBelowPopupWindow(context!!, menuData, object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (menu != null) {
                    menu!!.dismiss()
                }
                // Positions follow menuData's order: 0 is customer name, 1 is contract code, and
                // any other position is the date.
                if (position == 0) {
                    mFilterName = CUSTNAME
                    getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterCustName)
                } else if (position == 1) {
                    mFilterName = CONTRACTCODE
                    getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filtercontractCode)
                } else {
                    mFilterName = STARTPUTDATE
                    getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterPlangrantdate)
                    // The picker only opens here; refreshData below runs at once with the current
                    // text, and choosing a date later runs it again.
                    pickTime()
                }
                refreshData()
            }
        })
        getView().findViewById<TextView>(R.id.filterNameView).setOnClickListener {
            if (menu != null) {
                menu!!.showAsDropDown(getView().findViewById<TextView>(R.id.filterNameView), DensityUtil.dip2px(10f),
                        -DensityUtil.dip2px(10f))
            }
        }
    }

    private fun pickTime() {
        // With focus on the label, the edit box is unfocused, so a later tap on it gains focus
        // again and its focus listener reopens the picker.
        getView().findViewById<TextView>(R.id.filterNameView).requestFocus()
        getView().findViewById<TextView>(R.id.filterNameView).requestFocusFromTouch()
        val pvTime = TimePickerView.Builder(activity, object : TimePickerView.OnTimeSelectListener {
            override fun onTimeSelect(date: Date, v: View?) {
                val calendar = Calendar.getInstance()
                calendar.time = date
                // Calendar months start at zero, hence + 1; a March date gives the year followed
                // by "-3", with no zero padding.
                val str = "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1)}"
                getView().findViewById<EditText>(R.id.filterNameEdt).setText(str)
                refreshData()
            }
        }).setType(booleanArrayOf(true, true, false, false, false, false)).build()
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }

    private fun refreshData(loadMore: Boolean = false) {
        // A new query starts again at page 1 and disposes the pending request, so a late result
        // from the old query cannot be added to the new list.
        if (!loadMore) {
            //第一次加载
            currentPage = 1
            hasMore = true
            pageRequest?.dispose()
        }
        // A next page is requested only when no page request is pending: pageRequest is null (null
        // != false is true) or already disposed. A subscription made with a BiConsumer marks
        // itself disposed when it finishes. A new query always proceeds.
        if (hasMore && (!loadMore || pageRequest?.isDisposed != false)) {
            val value = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString().trim()
            // Only the key chosen in the menu carries the text, so the search always filters on
            // exactly one field.
            val custName = if (mFilterName == CUSTNAME) {
                value
            } else {
                ""
            }
            val contractCode = if (mFilterName == CONTRACTCODE) {
                value
            } else {
                ""
            }
            val planGrantDate = if (mFilterName == STARTPUTDATE) {
                value
            } else {
                ""
            }
            val disposable = CoreModuleApi.grantList(currentPage, PAGE_SIZE, custName, contractCode,
                    planGrantDate).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        showLoading()
                    }
                    .doAfterTerminate {
                        // The response can arrive after the fragment is hidden or its activity is
                        // finishing, so the refresh indicator is reset only while the view is
                        // still shown.
                        if (activity != null && isVisible && !activity!!.isFinishing) {
                            getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                        }
                        hideLoading()
                    }.subscribe(BiConsumer { result, error ->
                        if (error != null) {
                            error.printStackTrace()
                        }
                        if (error == null) {
                            // A new query replaces the adapter's rows, while a next-page load
                            // appends to them.
                            if (!loadMore) {
                                mAdapter.clear()
                            }
                            mAdapter.addAll(result)
                            // A page of 50 rows sets hasMore and moves to the next page; a page of
                            // 37 rows stops paging.
                            hasMore = result.size == PAGE_SIZE
                            if (hasMore) {
                                currentPage += 1
                            }
                        } else {
                            // On failure the paging state is left as it was, so the next attempt
                            // requests the same page again.
                            ToastUtil.show("加载失败请重试")
                        }
                    })

            // Stored so that the next refreshData can drop this request or wait for it to finish.
            pageRequest = disposable
            // Adding it to the composite lets onDestroyView cancel the request.
            compositeDisposable.add(disposable)
        }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val data: ProjectInfo = mAdapter.getItem(position)
        // contractCode and custName are URL-encoded as UTF-8, while contractId and trancheid go
        // into the query string as they are.
        val paramsId = listOf<String>("contractId=${data.contractId}", "trancheid=${data.trancheid}", "contractCode=${data.contractCode?.let { URLEncoder.encode(it, "utf-8") }}", "custName=${data.custName?.let { URLEncoder.encode(it, "utf-8") }}").joinToString("&")
        // The page is loaded from CoreModuleApi.HOST; the bundle passes this URL and the module
        // colour to DownloadWebFragment, which CommonFragmentActivity hosts.
        val h5Url = "${CoreModuleApi.HOST}lbms/mobile/Loan_inquiry.html?${paramsId}"
        val bundle = Bundle()
        bundle.putString("url", h5Url)
        bundle.putInt("navColor", resources.getColor(R.color.moduleColor))
        val intent = Intent(context, CommonFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, DownloadWebFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() cancels pending requests but leaves the composite usable, so subscriptions can
        // be added again if the view is recreated.
        compositeDisposable.clear()
    }

}
