/*
 * Shows a paged list of flows that can be filtered by customer name or contract code, and opens a
 * web page for a tapped flow. onCreateView inflates the layout and styles the host activity's
 * title bar. onViewCreated wires up the search box, the cancel button, the filter menu,
 * pull-to-refresh and scroll paging, and each of these ends in refreshData. refreshData shares
 * currentPage, hasMore and pageRequest between fresh queries and load-more calls, and fills
 * mAdapter on the main thread.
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

import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SpinnerItem
import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.coremodule.CoreModuleApi
import com.prinorio.coremodule.R
import com.prinorio.coremodule.adapter.FlowListAdapter

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class FlowListFragment : BaseListFragment() {

    private var menu: PopupWindow? = null
    /**
     * Built on first use, so it needs the fragment attached to a context.
     */
    val mAdapter by lazy { FlowListAdapter(context!!) }
    /**
     * Turns false once a page comes back shorter than PAGE_SIZE, which stops load-more; only a
     * plain refresh sets it back to true.
     */
    private var hasMore = true

    /** The page request on its way, if any: a new query drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null
    /**
     * The field name sent with the typed key, CUSTNAME or CONTRACTCODE; only the filter menu
     * changes it.
     */
    private var mFilterName = CUSTNAME
    /**
     * The next page to ask for, counting from 1. With 120 matching rows, pages 1 and 2 return 50
     * each and move it to 3; page 3 returns 20, hasMore turns false, and it stays at 3.
     */
    private var currentPage = 1
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.query_list_fragment, container, false)

        // Runs before the view is returned and works on the host activity; the cast needs that
        // host to be a CommonFragmentActivity.
        setupTitleBar()

        return view
    }

    private fun setupTitleBar(){

        activity.title = "流程查询"
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        activity.findViewById<View>(R.id.main_titlebar).apply {
            visibility = View.VISIBLE
            setBackgroundResource(R.color.moduleColor)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initMenu looks up views through getView(), so it can only run once the view exists,
        // which is here and not in onCreateView.
        initMenu()

        getView().findViewById<EditText>(R.id.filterNameEdt)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener{
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                       performSearch()
                    }
                    // Returning false leaves the event unconsumed, so the editor's own handling of
                    // the key still runs.
                    return false
                }
            })

        getView().findViewById<TextView>(R.id.filterCancel).setOnClickListener {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            // The text is cleared before refreshData reads it, so the reload goes out with no
            // filter key.
            getView().findViewById<EditText>(R.id.filterNameEdt).text.clear()
            refreshData()
        }

        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).apply {
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(
                    frame: PtrFrameLayout,
                    content: View,
                    header: View
                ): Boolean {
                    // A pull starts a refresh only while the list itself is at its top; the
                    // content view passed in is not used.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    refreshData()
                }
            })
        }

        listAdapter = mAdapter
        // This starts the first load through onRefreshBegin, so the adapter has to be attached
        // before it.
        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener{
            internal var mLastVisiblePosition = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

                // Load the next page once scrolling stops on the last item
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // With 50 rows loaded and row 49 the last one visible, 49 + 1 equals 50, so an
                    // idle list asks for the next page. refreshData drops the call if no more
                    // pages exist or one is still loading.
                    refreshData(true)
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

    private fun performSearch(){
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // Trimmed, so a key of only spaces counts as empty.
        val filterKey = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString().trim()
        // An empty key does not reload. Clearing the filter goes through the cancel button
        // instead.
        if (filterKey.isNotEmpty()) {
            refreshData()
        }
    }

    private fun initMenu() {
        val data = listOf(
            SpinnerItem("客户名称",R.drawable.i_searchtool_custname),
            SpinnerItem("合同编号",R.drawable.i_searchtool_id)
        )

        // Picking a row dismisses the menu, sets the field and its label, and reloads from page 1
        // with the current key.
        menu = initBelowPopupWindow(context!!, data, AdapterView.OnItemClickListener { parent, itemView, position, id ->
            menu?.dismiss()
            // Position 0 selects the customer name, any other the contract code.
            if (position == 0) {
                mFilterName = CUSTNAME
                getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterCustName)
            } else {
                mFilterName = CONTRACTCODE
                getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filtercontractCode)
            }
            refreshData()
        })
        getView().findViewById<TextView>(R.id.filterNameView).setOnClickListener {
            if (menu != null) {
                // The drop-down is shifted 10dp right and 10dp up from the label.
                menu!!.showAsDropDown(
                    getView().findViewById<TextView>(R.id.filterNameView),
                    DensityUtil.dip2px(10f),
                    -DensityUtil.dip2px(10f)
                )
            }
        }
    }

    /**
     * A plain refresh restarts at page 1 and re-enables paging. A load-more call stops here once a
     * short page has been seen.
     */
    private fun refreshData(loadMore: Boolean = false){
        if (!loadMore) {
            currentPage = 1
            hasMore = true
            // With the older request disposed, its rows are never added, so results of two queries
            // cannot mix.
            pageRequest?.dispose()
        }
        // For load-more, a pageRequest that is not yet disposed means a page is still on its way.
        // A subscriber that has finished reports disposed, and null passes. A plain refresh has
        // just set hasMore, so it never stops here.
        if (!hasMore || loadMore && pageRequest?.isDisposed == false) {
            return
        }
        // Read when the request is made, so it is the box's text at that moment, not the last
        // searched key.
        val filterKey = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString().trim()

        // The typed key is sent for the field picked in the filter menu; an empty key sends no
        // filter.
        val disposable = CoreModuleApi.flowList(currentPage, PAGE_SIZE, OPER_ATT, mFilterName, filterKey)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading()
            }
            .doAfterTerminate {
                // The pull-to-refresh header is closed only while the fragment is shown and its
                // activity is alive, since getView() may be null otherwise.
                if (activity != null && isVisible && !activity.isFinishing) {
                    getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                }
                hideLoading()
            }
            .subscribe { result, error ->
                error?.printStackTrace()
                // On failure the rows, currentPage and hasMore stay as they were, so the next load
                // asks for the same page again.
                if (error != null ) {
                    ToastUtil.show("加载失败请重试")
                }else {
                    // A fresh query replaces the rows; load-more appends to them.
                    if (!loadMore) {
                        mAdapter.clear()
                    }
                    mAdapter.addAll(result)
                    // A full page means more may follow.
                    hasMore = result.size == PAGE_SIZE
                    if (hasMore) {
                        currentPage++
                    }
                }

            }
        // Kept so a later plain refresh can drop it and load-more can tell whether it is still
        // running.
        pageRequest = disposable
        compositeDisposable.add(disposable)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        // Opens the flow's approval page, as the todo list does.
        val bundle = Bundle().apply {
            // The tapped row's record gives the flowContextId and processDefId, which go into the
            // query string as they are.
            val item = mAdapter.getItem(position)
            putString("url", CoreModuleApi.HOST + "lbms/mobile/Project_approval_process.html?flowContextId=" + item.flowContextId + "&processDefId=" + item.processDefId)
            putInt("navColor", resources.getColor(R.color.moduleColor))
        }
        Intent(context, CommonFragmentActivity::class.java).apply {
            // CommonFragmentActivity is told which fragment to show by its class name, with the
            // bundle sent along beside it.
            putExtra(BaseConstant.FRAGMENT_NAME, TodoWebFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

            startActivity(this)
        }
    }


    override fun onDestroyView() {
        // super runs first, so the loading indicator is hidden before the requests are cleared.
        super.onDestroyView()
        // Pending requests are dropped so their callbacks never reach a destroyed view.
        compositeDisposable.clear()
    }

    companion object {
        /**
         * Both the page size that is asked for and the count that marks a full page.
         */
        val PAGE_SIZE = 50
        /**
         * Sent as the filter field name when chosen from the menu.
         */
        val CUSTNAME = "custName"
        val CONTRACTCODE = "contractCode"
        val OPER_ATT = "mQuery"
    }

}
