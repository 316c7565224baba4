/*
 * Shows a paged, searchable list of projects fetched through CoreModuleApi.queryList, with
 * pull-to-refresh and automatic loading of the next page when scrolling stops at the end. Every
 * load goes through refreshData. It either restarts from page 1 (new search, filter change,
 * cancel, pull-down) or appends the next page. currentPage, hasMore and pageRequest decide what to
 * fetch and keep an append from starting while a request is still running. The popup menu picks
 * which of three query fields receives the text from filterNameEdt, and tapping a row opens that
 * project's detail page in a CommonFragmentActivity hosting DownloadWebFragment.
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
import com.prinorio.coremodule.adapter.QueryListAdapter

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class QueryListFragment : BaseListFragment() {

    private var menu: PopupWindow? = null
    /**
     * Built on first access, which needs a non-null context; the first access is the listAdapter
     * assignment in onViewCreated.
     */
    val mAdapter by lazy { QueryListAdapter(context!!) }
    /**
     * Becomes false once a page comes back shorter than PAGE_SIZE, which blocks loadMore until a
     * full refresh sets it true again.
     */
    private var hasMore = true

    /** The page request on its way, if any: a new query drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null
    /**
     * Which query parameter receives the search text; one of the three companion tags, switched by
     * the popup menu.
     */
    private var mFilterName = CUSTNAME
    /**
     * Number of the next page to request; starts at 1 and advances only after a full page arrives.
     */
    private var currentPage = 1
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.query_list_fragment, container, false)

        setupTitleBar()


        return view
    }

    /**
     * Works on the host activity, so the fragment must be attached, and the cast needs a
     * CommonFragmentActivity host.
     */
    private fun setupTitleBar(){

        activity.title = "项目查询"
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        activity.findViewById<View>(R.id.main_titlebar).apply {
            visibility = View.VISIBLE
            setBackgroundResource(R.color.moduleColor)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMenu()

        getView().findViewById<EditText>(R.id.filterNameEdt)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener{
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                       performSearch()
                    }
                    // Returning false lets the editor's default handling of the action continue
                    // after the search starts.
                    return false
                }
            })

        // Clearing the text and then refreshing reloads page 1 with an empty key for whichever
        // filter is selected.
        getView().findViewById<TextView>(R.id.filterCancel).setOnClickListener {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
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
                    // Pull-down is allowed only when the list itself, rather than the passed
                    // content view, is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    refreshData()
                }
            })
        }

        listAdapter = mAdapter
        // This comes after the handler and adapter are set, because autoRefresh calls
        // onRefreshBegin and so loads the first page.
        getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener{
            internal var mLastVisiblePosition = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

                // Load the next page once scrolling stops on the last item
                if (mLastVisiblePosition + 1 == mTotalItem) {
                    // With 50 rows loaded, the last visible position is 49, so 49 + 1 == 50 and an
                    // idle stop calls loadMore; refreshData's checks then skip needless or
                    // overlapping requests.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        loadMore()
                    }

                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                mLastVisiblePosition = listView.getLastVisiblePosition();
                mTotalItem = totalItemCount
            }
        })
    }

    private fun loadMore() {
        refreshData(true)
    }

    /**
     * The keyboard is hidden on every search action, but an empty or whitespace-only key starts no
     * request, so the current list stays.
     */
    private fun performSearch(){
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        val filterKey = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString().trim()
        if (filterKey.isNotEmpty()) {
            refreshData()
        }
    }

    private fun initMenu() {
        // The item order here must match the positions handled in the click listener: 0 is
        // CUSTNAME, 1 is PROJECTID and any other position is PROJECTNAME.
        val data = listOf(
            SpinnerItem("客户名称",R.drawable.i_searchtool_custname),
            SpinnerItem("项目编号",R.drawable.i_searchtool_id),
            SpinnerItem("项目名称",R.drawable.i_searchtool_name)
        )

        menu = initBelowPopupWindow(context!!, data, object : AdapterView.OnItemClickListener{
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                menu?.dismiss()

                when(position) {
                    0 -> {
                        mFilterName = CUSTNAME
                        getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterCustName)
                    }
                    1 -> {
                        mFilterName = PROJECTID
                        getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterprojectId)
                    }
                    else -> {
                        mFilterName = PROJECTNAME
                        getView().findViewById<TextView>(R.id.filterNameView).setText(R.string.filterprojectName)
                    }
                }
                // Choosing a field reloads from page 1 with the text already in the box, now sent
                // under the new field.
                refreshData()

            }
        })
        getView().findViewById<TextView>(R.id.filterNameView).setOnClickListener {
            if (menu != null) {
                // The negative y offset lifts the popup by the same dip2px amount that it is
                // shifted right.
                menu!!.showAsDropDown(
                    getView().findViewById<TextView>(R.id.filterNameView),
                    DensityUtil.dip2px(10f),
                    -DensityUtil.dip2px(10f)
                )
            }
        }
    }

    /**
     * With loadMore false, it resets paging and drops any pending request before fetching page 1.
     * With true, it fetches currentPage and appends it, but returns early after a short page or
     * while the previous request is still running.
     */
    private fun refreshData(loadMore: Boolean = false){
        if (!loadMore) {
            currentPage = 1
            hasMore = true
            pageRequest?.dispose()
        }
        // In Kotlin, && binds tighter than ||, so this reads !hasMore || (loadMore && request
        // running); a refresh never trips the second half.
        if (!hasMore || loadMore && pageRequest?.isDisposed == false) {
            return
        }
        val filterKey = getView().findViewById<EditText>(R.id.filterNameEdt).text.toString().trim()

        val disposable = CoreModuleApi.queryList(
            currentPage,
            PAGE_SIZE,
            custName = if (mFilterName == CUSTNAME) filterKey else "",
            projectId = if (mFilterName == PROJECTID) filterKey else "",
            projectName = if (mFilterName == PROJECTNAME) filterKey else ""
        ).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading()
            }
            .doAfterTerminate {
                // The view may be gone when the request ends, so the pull-to-refresh header is
                // finished only while the activity is alive and the fragment is visible.
                if (activity != null && isVisible && !activity.isFinishing) {
                    getView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
                }
                hideLoading()
            }
            .subscribe { result, error ->
                error?.printStackTrace()
                if (error != null ) {
                    ToastUtil.show("加载失败请重试")
                }else {
                    // A refresh replaces the rows; a next page is appended to them.
                    if (!loadMore) {
                        mAdapter.clear()
                    }
                    mAdapter.addAll(result)
                    // With PAGE_SIZE 50, a page of 50 rows keeps hasMore true and moves
                    // currentPage from 1 to 2; a following page of 20 sets hasMore false and
                    // leaves currentPage at 2.
                    hasMore = result.size == PAGE_SIZE
                    if (hasMore) {
                        currentPage++
                    }
                }

            }
        // Kept for the in-flight check and for cancelling on refresh; it is also added to
        // compositeDisposable so that onDestroyView can cancel it.
        pageRequest = disposable
        compositeDisposable.add(disposable)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val project = mAdapter.getItem(position)
        // The project's ID goes into the query string of a page on CoreModuleApi.HOST.
        val url = "${CoreModuleApi.HOST}lbms/mobile/Projectmore.html?projectId=${project.projectId}"

        val bundle = Bundle()
        bundle.putString("url", url )
        bundle.putInt("navColor", resources.getColor(R.color.moduleColor))

        val intent = Intent(context, CommonFragmentActivity::class.java).apply {
            // FRAGMENT_NAME carries the class name of the fragment to show, and FRAGMENT_BUNDLE
            // carries its arguments: url and navColor.
            putExtra(BaseConstant.FRAGMENT_NAME,DownloadWebFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        }
        startActivity(intent)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // clear() cancels running requests so their callbacks don't touch the destroyed view, and
        // it leaves the container usable if the view is created again.
        compositeDisposable.clear()
    }

    companion object {
        /**
         * PAGE_SIZE is both the requested page length and the test for whether another page
         * exists; the three string tags select the filter field in refreshData.
         */
        var PAGE_SIZE = 50
            private set
        var CUSTNAME = "custName"
            private set
        var PROJECTID = "projectId"
            private set
        var PROJECTNAME = "projectName"
            private set
    }

}
