/*
 * Shows a paged, searchable list of contracts loaded through CoreModuleApi.contractList, and opens
 * a web detail page for a tapped row. refreshData starts again at page 1 and replaces the adapter
 * contents. loadMore appends the next page once the list is scrolled to its end. Both read the
 * filter text and mFilterName the same way. Pull-to-refresh, the search key, the cancel button and
 * the filter-mode popup all lead to refreshData. The two loaders share currentPage, hasMore and
 * pageRequest, and every request sits in compositeDisposable until onDestroyView clears it.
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

import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SpinnerItem
import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.coremodule.CoreModuleApi
import com.prinorio.coremodule.R
import com.prinorio.coremodule.adapter.ContractListAdapter

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.net.URLEncoder

class ContractListFragment : BaseListFragment() {

    /**
     * Built in initMenu and null until then; the filterNameView click shows it only once it is
     * set.
     */
    protected var menu: PopupWindow? = null
    /**
     * CUSTNAME and CONTRACTID are the two values mFilterName takes. PAGE_SIZE is both the size of
     * each request and the test for whether another page may exist.
     */
    companion object {
        val CUSTNAME = "custName"
        val CONTRACTID = "contractId"
        val PAGE_SIZE = 50
    }
    /**
     * Becomes false once a page comes back shorter than PAGE_SIZE. loadMore then does nothing
     * until refreshData resets it.
     */
    private var hasMore = true

    /** The page request on its way, if any: a new query drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null
    /**
     * Lazy, so context is read only on first use, the listAdapter assignment in onViewCreated;
     * context!! throws if the fragment is detached at that point.
     */
    val mAdapter: ContractListAdapter by lazy {
        ContractListAdapter(context!!)
    }
    private var mFilterName: String = CUSTNAME
    /**
     * One-based page number for the next request; it moves forward only after a full page arrives.
     */
    private var currentPage = 1

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.query_list_fragment, container, false)
        setupTitleBar()
        return rootView
    }

    /**
     * Changes the host activity's own title bar; the cast needs the host to be a
     * CommonFragmentActivity.
     */
    private fun setupTitleBar() {
        activity!!.setTitle("合同查询")
        (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        val titleBar = activity!!.findViewById<View>(R.id.main_titlebar)
        titleBar.visibility = View.VISIBLE
        titleBar.setBackgroundResource(R.color.moduleColor)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMenu()
        showLoading()
        // Returning false leaves the keyboard's default handling of the action in place after
        // performSearch runs.
        this.view.findViewById<EditText>(R.id.filterNameEdt).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                performSearch()
            }
            false
        }
        this.view.findViewById<TextView>(R.id.filterCancel).setOnClickListener {
            val activity = activity
            val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            this.view.findViewById<EditText>(R.id.filterNameEdt).text.clear()
            refreshData()
        }


        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Tests listView instead of the passed content view, so a pull starts only when
                // the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                refreshData()
            }
        })
        listAdapter = mAdapter
        // autoRefresh fires onRefreshBegin, which makes the first refreshData call; this is the
        // screen's initial load.
        this.view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)
        // Load the next page once scrolling stops on the last item
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // With 50 rows loaded, the last visible index 49 gives 49 + 1 == 50, so loadMore
                // runs when scrolling settles there.
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }
        })
    }

    private fun performSearch() {
        val activity = activity
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        val filterName = view.findViewById<EditText>(R.id.filterNameEdt).text.toString()

        // A blank or whitespace-only query leaves the current list as it is; only the cancel
        // button reloads with an empty filter.
        if (filterName.trim().isNotEmpty()) {
            refreshData()
        }
    }

    private fun initMenu() {
        val spinnerItemList = listOf(SpinnerItem("客户名称", R.drawable.i_searchtool_custname),
                SpinnerItem("合同编号", R.drawable.i_searchtool_id))
        menu = initBelowPopupWindow(context!!, spinnerItemList, AdapterView.OnItemClickListener { parent, itemView, position, id ->
            menu?.dismiss()
            // Position 0 is the first SpinnerItem and selects customer-name mode; any other
            // position selects contract-id mode. Changing mode reloads at once with the text
            // already typed.
            if (position == 0) {
                mFilterName = CUSTNAME
                view.findViewById<TextView>(R.id.filterNameView).setText(R.string.filterCustName)
            } else {
                mFilterName = CONTRACTID
                view.findViewById<TextView>(R.id.filterNameView).setText(R.string.filtercontractCode)
            }
            refreshData()
        })
        view.findViewById<TextView>(R.id.filterNameView).setOnClickListener {
            if (null != menu) {
                // Drops the popup 10dp right of the label and 10dp higher than a plain drop-down.
                menu!!.showAsDropDown(view.findViewById(R.id.filterNameView), DensityUtil.dip2px(10f), -DensityUtil.dip2px(10f))
            }
        }
    }

    private fun refreshData() {
        currentPage = 1
        hasMore = true
        // Disposing the request still in flight keeps a page from the old query out of the new
        // list. It also lets loadMore's guard pass once this request ends.
        pageRequest?.dispose()
        val filterName = view.findViewById<EditText>(R.id.filterNameEdt).text.toString()

        val filterValue = filterName.trim()
        // Only the active mode gets the trimmed text. For example, contract-id mode with " A1 "
        // sends custName "" and contractCode "A1".
        val custName = if (mFilterName == CUSTNAME) filterValue else ""
        val contractCode = if (mFilterName == CONTRACTID) filterValue else ""
        val disposable = CoreModuleApi.contractList(currentPage, PAGE_SIZE, custName, contractCode).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe{
            showLoading()
        }.doAfterTerminate{
            // refreshComplete touches the view, so it runs only while the fragment is visible and
            // its activity is not finishing. hideLoading runs in every case.
            if (activity != null && isVisible && !activity!!.isFinishing) {
                view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete();
            }
            hideLoading()
        }.subscribe { it, throwable ->
            if (throwable != null){
                throwable.printStackTrace()
            }
            if (throwable==null) {
               mAdapter.clear()
                mAdapter.addAll(it)
                // A full page of 50 sets hasMore and moves currentPage from 1 to 2. A page of 30
                // clears hasMore and leaves currentPage at 1.
                hasMore = it.size == PAGE_SIZE
                if (hasMore) {
                    currentPage++
                }
            } else {
                ToastUtil.show("加载失败请重试")
            }
        }
        pageRequest = disposable
        compositeDisposable.add(disposable)
    }

    private fun loadMore() {
        // The null-safe test is true when pageRequest is null (null != false) or already disposed,
        // so only one page request runs at a time.
        if (hasMore && pageRequest?.isDisposed != false) {
            val filterName = view.findViewById<EditText>(R.id.filterNameEdt).text.toString()

            val filterValue = filterName.trim()
            val custName = if (mFilterName == CUSTNAME) filterValue else ""
            val contractCode = if (mFilterName == CONTRACTID) filterValue else ""
            val disposable = CoreModuleApi.contractList(currentPage, PAGE_SIZE, custName, contractCode).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe{
                showLoading()
            }.doAfterTerminate{
                if (activity != null && isVisible && !activity!!.isFinishing) {
                    view.findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete();
                }
                hideLoading()
            }.subscribe { it, throwable ->
                if (throwable != null){
                    throwable.printStackTrace()
                }
                if (throwable==null) {
                    // Appends without clearing, so rows from earlier pages stay in place.
                    mAdapter.addAll(it)
                    hasMore = it.size == PAGE_SIZE

                    if (hasMore) {
                        currentPage++
                    }
                } else {
                    ToastUtil.show("加载失败请重试")
                }
            }
            pageRequest = disposable
            compositeDisposable.add(disposable)
        }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val info = mAdapter.getItem(position)
        // Each id is URL-encoded as UTF-8, so characters such as & or spaces cannot break the
        // query string.
        val url = CoreModuleApi.HOST + "lbms/mobile/Contract_inquiry.html?" +
                "projectId=" + info.projectId?.let { URLEncoder.encode(it, "utf-8") } +
                "&" + "contractId=" + info.contractId?.let { URLEncoder.encode(it, "utf-8") }
        val bundle = Bundle()
        bundle.putString("url", url)
        // Passes the module colour, so the detail screen's bar matches this list's title bar.
        bundle.putInt("navColor", resources.getColor(R.color.moduleColor))
        val intent = Intent(context, CommonFragmentActivity::class.java)
        // The host activity receives DownloadWebFragment's class name and the bundle under the
        // BaseConstant keys.
        intent.putExtra(BaseConstant.FRAGMENT_NAME, DownloadWebFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing disposes every pending request, so no callback reaches the destroyed view.
        // Unlike dispose, clear leaves the container usable if the view is created again.
        compositeDisposable.clear()
    }
}
