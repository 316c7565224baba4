/*
 * Shows a paged list of overdue records from CoreModuleApi.overdueList, with pull-to-refresh,
 * scroll-to-end paging and a popup menu. The menu chooses which single field the search text
 * filters on: customer name, contract id, or a year-month date picked from a dialog. Every load
 * goes through refreshData. A fresh query resets the page counter and drops any pending request; a
 * load-more call keeps currentPage and is skipped while a request is pending or after a short
 * page. mFilterName, currentPage, hasMore and pageRequest are the state the listeners share, and
 * tapping a row opens that contract's web page in CommonFragmentActivity.
 */
package com.prinorio.coremodule.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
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
import com.prinorio.coremodule.adapter.PayInfoListAdapter

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Calendar

class OverdueListFragment : BaseListFragment() {
    companion object {
        /**
         * Both the requested page size and the end-of-data test: a page with fewer than 50 rows
         * means no further pages are asked for.
         */
        var PAGE_SIZE = 50
        /**
         * These keys are only compared against mFilterName, and the one that matches decides which
         * of the three filter arguments gets the typed value.
         */
        var CUSTNAME = "custName"
        var CONTRACTID = "contractId"
        var STARTPUTDATE = "startPutDate"
    }

    private var menu: PopupWindow? = null
    /**
     * context!! throws if the adapter is first touched while the fragment is detached; its first
     * use is in onViewCreated, when a context exists.
     */
    val mAdapter: PayInfoListAdapter by lazy {
        PayInfoListAdapter(context!!)
    }
    /**
     * Set false after a short page and only set back to true by a fresh, non-load-more query.
     */
    private var hasMore = true

    /** The page request on its way, if any: a new query drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null
    /**
     * The default matches menu position 0, customer name.
     */
    private var mFilterName = CUSTNAME
    /**
     * One-based, and advanced only after a full page arrives, so a failed load asks for the same
     * page again next time.
     */
    private var currentPage = 1

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.query_list_fragment, container, false)
        // Runs before the view exists and casts the host to CommonFragmentActivity, so the
        // fragment must be hosted by that activity.
        setupTitleBar()
        return view
    }

    private fun setupTitleBar() {
        activity.setTitle("逾期查询")
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        val contentView = activity.findViewById<View>(R.id.main_titlebar)
        contentView.visibility = View.VISIBLE
        contentView.setBackgroundResource(R.color.moduleColor)
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        initMenu()
        // A focusable label lets pickTime pull focus off the edit box, so a later tap on the box
        // regains focus and fires its focus listener again.
        getView().findViewById<TextView>(R.id.filterNameView).isFocusable = true
        getView().findViewById<TextView>(R.id.filterNameView).isFocusableInTouchMode = true

        getView().findViewById<EditText>(R.id.filterNameEdt).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false leaves the keyboard's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) performSearch()
                return false
            }
        })
        getView().findViewById<EditText>(R.id.filterNameEdt).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The date filter is chosen with a picker instead of the keyboard
                if (hasFocus && mFilterName.equals(STARTPUTDATE)) {
                    val activity = activity!!
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    pickTime()
                }
            }

        }
        getView().findViewById<TextView>(R.id.filterCancel).setOnClickListener {
            val activity = activity!!
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            // With the box empty, refreshData sends a blank value for the chosen field.
            getView().findViewById<EditText>(R.id.filterNameEdt).text.clear()
            refreshData()


        }
        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).setPtrHandler(object : PtrHandler {
            // Pulling down starts a refresh only when the list is already scrolled to its top.
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean =
                    PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)

            override fun onRefreshBegin(frame: PtrFrameLayout) = refreshData()
        })
        listAdapter = mAdapter
        // autoRefresh calls onRefreshBegin, which makes the first load, so no separate initial
        // refreshData call is needed.
        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)
        // Load the next page once the list has been scrolled to its last item
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // onScroll records the positions that this check reads once scrolling stops; for
                // example, with 50 rows, last visible position 49 plus 1 equals 50, so the next
                // page is requested.
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) loadMore()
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
        val activity = activity!!
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        val content = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString()
        // Blank or all-space text starts no search; filterCancel is the path that reloads without
        // a filter.
        if (content.trim().count() > 0) refreshData()
    }

    private fun initMenu() {
        val items = listOf(SpinnerItem("客户名称", R.drawable.i_searchtool_custname),
                SpinnerItem("合同编号", R.drawable.i_searchtool_id),
                SpinnerItem("应收日期", R.drawable.i_searchtool_date))
        // Picking any item reloads at once using the current box text, even if that text was typed
        // for the field chosen before.
        menu = initBelowPopupWindow(context!!, items, object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                menu?.dismiss()
                when (position) {
                    0 -> {
                        mFilterName = CUSTNAME
                        getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterCustName)
                    }
                    1 -> {
                        mFilterName = CONTRACTID
                        getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filtercontractCode)
                    }
                    else -> {
                        mFilterName = STARTPUTDATE
                        getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterDueDte)
                        // The refreshData at the end of this listener runs before a date is
                        // chosen, and choosing one in the picker triggers another reload.
                        pickTime()
                    }
                }
                refreshData()
            }
        })
        getView().findViewById<TextView>(R.id.filterNameView).setOnClickListener {
            menu?.showAsDropDown(getView().findViewById<TextView>(R.id.filterNameView), DensityUtil.dip2px(10f), -DensityUtil.dip2px(10f))
        }
    }

    private fun pickTime() {

        getView().findViewById<TextView>(R.id.filterNameView).requestFocus()
        getView().findViewById<TextView>(R.id.filterNameView).requestFocusFromTouch()
        // setType keeps only the year and month columns, so the result carries no day.
        val pvTime = TimePickerView.Builder(activity, TimePickerView.OnTimeSelectListener { date, _ ->
            var calendar = Calendar.getInstance()
            calendar.time = date
            // Calendar.MONTH counts from zero, hence the +1, and the month is not zero-padded: a
            // June pick, MONTH 5, ends in "-6".
            getView().findViewById<EditText>(R.id.filterNameEdt).setText("${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}")
            refreshData()
        }
        ).setType(booleanArrayOf(true, true, false, false, false, false)).build()
        // The picker opens on the current year and month.
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }


    /**
     * Loads one page. With loadMore false it starts over at page 1, clears hasMore's block and
     * disposes the pending request, so a late old response cannot mix into the new results.
     */
    private fun refreshData(loadMore: Boolean = false) {
        if (!loadMore) {
            currentPage = 1
            hasMore = true
            pageRequest?.dispose()
        }
        // A load-more call is dropped when the last page was short or when pageRequest still
        // reports not disposed, meaning a request is still on its way; this stops repeated scroll
        // events from asking for the same page twice.
        if (!hasMore || loadMore && pageRequest?.isDisposed == false) return
        val value = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString().trim()
        // Only the argument matching mFilterName gets the trimmed text; the other two are sent as
        // empty strings.
        val disposable = CoreModuleApi.overdueList(currentPage,
                PAGE_SIZE,
                if (mFilterName.equals(CUSTNAME)) value else "",
                if (mFilterName.equals(CONTRACTID)) value else "",
                if (mFilterName.equals(STARTPUTDATE)) value else "").observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading()
                }.doAfterTerminate {
                    // Skips touching the pull-to-refresh view when the fragment has no visible,
                    // live activity behind it.
                    if (activity != null && isVisible && !activity.isFinishing)
                        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                    hideLoading()
                }.subscribe { result, throwable ->
                    throwable?.printStackTrace()
                    if (throwable == null) {
                        // A fresh query replaces the rows, while load-more appends to them.
                        if (!loadMore) mAdapter.clear()
                        mAdapter.addAll(result)
                        // For example, 50 rows keeps hasMore true and moves to the next page,
                        // while 12 rows ends paging until a fresh query.
                        hasMore = result.size == PAGE_SIZE
                        if (hasMore) currentPage++
                    } else {
                        ToastUtil.show("加载失败请重试")
                    }
                }
        // Kept so the next fresh query can dispose it and a load-more call can see that a request
        // is pending.
        pageRequest = disposable
        // Also collected here, so onDestroyView's clear disposes it together with any other
        // subscription.
        compositeDisposable.add(disposable)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val selectedInfo = mAdapter.getItem(position)
        // The contract code is the only query parameter passed to the page.
        val array = listOf("contractCode=${selectedInfo.contractCode}")
        val param = array.joinToString("&")
        val url = "${CoreModuleApi.HOST}lbms/mobile/Late_query.html?${param}"
        val args = Bundle()
        args.putString("url", url)
        // The module colour is passed along so the web screen's navigation bar matches this
        // screen.
        args.putInt("navColor", resources.getColor(R.color.moduleColor))
        val intent = Intent(context, CommonFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, DownloadWebFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes pending requests so their callbacks do not reach views that no longer exist.
        compositeDisposable.clear()
    }
}
