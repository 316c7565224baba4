/*
 * Shows a paged list of payment records from CoreModuleApi.payInfoList, filtered by customer name,
 * contract id or a year-month date typed into one field, and opens a web detail page when a row is
 * tapped. Pull-to-refresh, the filter menu, the search key, the cancel button and the date picker
 * all call refreshData, which restarts from page one. Scrolling to the bottom calls loadMore,
 * which appends the next page. The fields currentPage, hasMore and pageRequest are shared state:
 * they decide whether another request may start and which page it asks for.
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
import android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS
import android.widget.AbsListView
import android.widget.AdapterView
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
import com.prinorio.coremodule.entity.ProjectInfo

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

import java.net.URLEncoder
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.query_list_fragment.*

class PayInfoListFragment : BaseListFragment() {

    // Drop-down of the three filter kinds, built in initMenu and shown under filterNameView.
    private var menu: PopupWindow? = null
    // Lazy, so it is built when onViewCreated assigns listAdapter; context!! throws if it is first
    // read while the fragment is detached.
    val mAdapter: PayInfoListAdapter by lazy {
        PayInfoListAdapter(context!!)
    }
    // Turns false once a page comes back shorter than PAGE_SIZE, which stops further loadMore
    // requests until a fresh query resets it.
    private var hasMore: Boolean =true

    /** The page request on its way, if any: a new query drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null

    // Page size and filter keys, readable from outside but only settable here.
    companion object {
        var PAGE_SIZE: Int =50
            private set

        var CUSTNAME= "custName"
            private set
        var CONTRACTID= "contractId"
            private set
        var STARTPUTDATE= "startPutDate"
            private set
    }


    // Which of the three request parameters receives the keyword; the other two are sent empty.
    private var mFilterName = CUSTNAME
    // One-based page asked for by the next request; it advances only after a full page arrives.
    private var currentPage: Int = 1

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.query_list_fragment, container, false)
        // The title bar belongs to the host activity, which must be a CommonFragmentActivity or
        // the cast throws.
        setupTitleBar()
        return view
    }

    private fun setupTitleBar() {
        activity!!.title = "收款查询"
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        val bar = activity!!.findViewById<View>(R.id.main_titlebar)
        bar.visibility = View.VISIBLE
        bar.setBackgroundResource(R.color.moduleColor)

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initMenu()
        filterNameView.isFocusable = true
        filterNameView.isFocusableInTouchMode = true
        filterNameEdt.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false leaves the editor's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    performSearch()
                }
                return false
            }

        })
        filterNameEdt.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // In date mode the field is not typed into: gaining focus hides the keyboard and
                // opens the picker instead; currentFocus!! throws if nothing holds focus.
                if (hasFocus && mFilterName == STARTPUTDATE) {
                    val activity = activity!!
                    val imm =
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        activity.currentFocus!!.windowToken,
                        HIDE_NOT_ALWAYS
                    )
                    pickTime()
                }
            }
        })
        filterCancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val activity = activity!!
                val imm =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    activity.currentFocus?.windowToken,
                    HIDE_NOT_ALWAYS
                )
                // Refreshes page one with an empty keyword, so all three filter parameters go out
                // empty.
                filterNameEdt.text.clear()
                refreshData()
            }
        })

        store_house_ptr_frame.setPtrHandler(object : PtrHandler{
            override fun checkCanDoRefresh(
                frame: PtrFrameLayout,
                content: View,
                header: View
            ): Boolean {
                // A pull only starts a refresh while the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(
                    frame,
                    listView, header
                )
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refreshData()
            }

        })


        listAdapter = mAdapter

        // Starts the first load through onRefreshBegin, so the adapter must be set before this.
        store_house_ptr_frame.autoRefresh(true)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener{
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Fires when the last row is visible and scrolling stops, e.g. 50 rows with last
                // visible position 49 gives 49 + 1 == 50; refreshData still refuses if hasMore is
                // false or a request is pending.
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount

            }

        })

    }

    // Keeps currentPage and hasMore, so the result is appended rather than replacing the list.
    private fun loadMore() {
        refreshData(true)
    }

    private fun performSearch() {
        val activity = activity!!
        val imm =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            activity.currentFocus!!.windowToken,
            HIDE_NOT_ALWAYS
        )
        // A blank keyword only hides the keyboard and does not reload.
        if (filterNameEdt.text.toString().trim().length > 0) {
            refreshData()
        }

    }

    private fun initMenu() {
        val menuItems = listOf(
            SpinnerItem(
                "客户名称",
                R.drawable.i_searchtool_custname
                ),
            SpinnerItem(
                "合同编号",
                R.drawable.i_searchtool_id
            ),
            SpinnerItem(
                "应收日期",
                R.drawable.i_searchtool_date
            )
        )

        // Positions follow the order of menuItems; every choice reloads at once, and the date
        // choice also opens the picker, whose selection reloads again.
        menu = initBelowPopupWindow(context!!, menuItems
            ,object : AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    menu?.dismiss()
                    if (position == 0) {
                        mFilterName = CUSTNAME
                        filterNameView.setText(R.string.filterCustName)
                    } else if (position == 1) {
                        mFilterName = CONTRACTID
                        filterNameView.setText(R.string.filtercontractCode)
                    } else {
                        mFilterName = STARTPUTDATE
                        filterNameView.setText(R.string.filterDueDte)
                        pickTime()
                    }
                    refreshData()
                }


            })
        filterNameView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Offset 10dp right and 10dp up from the label.
                menu?.showAsDropDown(
                    filterNameView, DensityUtil.dip2px(10f),
                    -DensityUtil.dip2px(10f)
                )
            }
        })
    }

    private fun pickTime() {
        // Moving focus onto the label means the next tap on the edit field gains focus again and
        // so reopens the picker.
        filterNameView.requestFocus()
        filterNameView.requestFocusFromTouch()
        //时间选择器
        val pvTime = TimePickerView.Builder(
            activity, object : TimePickerView.OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    val cal = Calendar.getInstance()
                    cal.time = date
                    // Calendar months are zero-based, so a month index of 2 becomes "-3"; the
                    // month is not zero-padded.
                    filterNameEdt.setText("${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH) + 1}")
                    refreshData()
                }
            }
        ).setType(booleanArrayOf(true, true, false, false, false, false)).build()
        // The picker opens on the current time.
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }

    private fun refreshData(loadMore: Boolean = false) {

        // A fresh query resets paging and disposes any pending request, so an older response
        // cannot arrive after the list has been cleared.
        if (!loadMore) {
            currentPage = 1
            hasMore = true
            pageRequest?.dispose()
        }

        // A fresh query always proceeds after the reset. A next page starts only when pageRequest
        // is null (isDisposed is null, which is not false) or the last request has finished, which
        // reports itself disposed.
        if (hasMore && (!loadMore || pageRequest?.isDisposed != false)) {
            val keyword = filterNameEdt.text.toString().trim()
            var custName = if (mFilterName == CUSTNAME) keyword else ""
            var contractId = if (mFilterName == CONTRACTID) keyword else ""
            var startPutDate = if (mFilterName == STARTPUTDATE) keyword else ""


            // Subscribing with a BiConsumer makes this a Single: exactly one of data and error is
            // set.
            val disposable =
                CoreModuleApi.payInfoList(
                    currentPage,
                    PAGE_SIZE,
                    custName,
                    contractId,
                    startPutDate
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(object : Consumer<Disposable> {
                        override fun accept(disposable: Disposable?) {
                            // Runs when subscribe is called here, on the main thread.
                            showLoading()
                        }
                    })
                    .doAfterTerminate(object : Action{
                        override fun run() {
                            // Skips the pull-to-refresh reset once the fragment is hidden or its
                            // activity is gone or finishing.
                            if (activity != null && isVisible && !activity!!.isFinishing) {
                                store_house_ptr_frame.refreshComplete()
                            }
                            hideLoading()
                        }

                    })
                    .subscribe(object : BiConsumer<List<ProjectInfo>, Throwable>{
                        override fun accept(data: List<ProjectInfo>?, error: Throwable?) {
                            if (error != null) {

                                error.printStackTrace()
                            }

                            if (error == null) {
                                if (!loadMore) {
                                    // Only a fresh query replaces the rows; loadMore appends.
                                    mAdapter.clear()
                                }
                                mAdapter.addAll(data!!)
                                // A full page, e.g. 50 of 50, means more may follow and the page
                                // number advances; 37 rows ends paging.
                                hasMore = data.size == PAGE_SIZE
                                if (hasMore) {
                                    currentPage++
                                }
                            } else {
                                // On failure currentPage and hasMore stay as they were, so the
                                // next attempt asks for the same page.
                                ToastUtil.show("加载失败请重试")
                            }

                        }
                    })
            // Kept so the next fresh query can dispose it and loadMore can see whether it is still
            // running.
            pageRequest = disposable
            // Also registered for clearing in onDestroyView.
            compositeDisposable.add(disposable)
        }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val data = mAdapter.getItem(position)

        // Contract code and customer name are URL-encoded as UTF-8; rentalId is inserted as it is.
        val pairs: List<String> = listOf(
            "rental_id=${data.rentalId}",
            "contractCode=${data.contractCode?.let { URLEncoder.encode(it, "utf-8") }}",
            "custName=${data.custName?.let { URLEncoder.encode(it, "utf-8") }}"
        )

        val params: String = pairs.joinToString("&")
        // HOST is prefixed to the page path, followed by the joined query string.
        val lnk = CoreModuleApi.HOST + "lbms/mobile/Collection_inquiry.html?$params"


        val args = Bundle()
        args.putString("url", lnk)
        args.putInt("navColor", resources.getColor(R.color.moduleColor))
        val intent = Intent(context, CommonFragmentActivity::class.java)
        // The host activity creates DownloadWebFragment by class name and passes it the url and
        // navColor bundle.
        intent.putExtra(BaseConstant.FRAGMENT_NAME,DownloadWebFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE,args)
        startActivity(intent)


    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes pending requests so their callbacks cannot touch the destroyed views; the
        // composite stays usable when the view is created again.
        compositeDisposable.clear()
    }




}
