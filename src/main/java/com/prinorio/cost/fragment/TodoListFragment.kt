package com.prinorio.cost.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.cost.BaseResult
import com.prinorio.cost.CostModuleApi
import com.prinorio.cost.R
import com.prinorio.cost.adapter.TaskListAdapter
import com.prinorio.cost.entity.DocumentList
import com.google.gson.reflect.TypeToken

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer

class TodoListFragment : BaseListFragment() {

    companion object {
        /**
         * A page shorter than this ends loading more, so 50 rows allow another page and 49 do not.
         */
        var PAGE_SIZE = 50
            private set
    }

    /**
     * context!! throws if the fragment is detached, so the adapter must first be read while it is
     * attached, as it is in onViewCreated.
     */
    val mAdapter: TaskListAdapter by lazy {
        TaskListAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.done_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).apply {
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Tests the list rather than content, so a pull starts only while the list is
                    // at its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    refreshData()
                }
            })
        }
        listAdapter = mAdapter

        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).isKeepHeaderWhenRefresh = true
        // Starts the first load through onRefreshBegin when the view opens.
        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            // onScroll records these and onScrollStateChanged reads them: with 50 rows and row 49
            // last visible, 49 + 1 == 50 and a stop loads more.
            internal var mLastVisiblePosition = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Loads the next page only when scrolling stops on the last item.
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    refreshData(true)
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }
        })
    }

    /**
     * The page the next request asks for; it advances only after a full page.
     */
    var currentPage = 1
    var hasMore = true

    /** The page request on its way, if any: a refresh drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null

    /**
     * A refresh restarts at page 1 and replaces the rows; a load-more appends the next page and
     * does nothing after a short page until the next refresh.
     */
    private fun refreshData(loadMore: Boolean = false) {
        if (!loadMore) {
            currentPage = 1
            hasMore = true
            // Drops a pending request so its late answer cannot land on the fresh rows.
            pageRequest?.dispose()
        } else if (hasMore && pageRequest?.isDisposed != false) {
            // No request is pending here; this drops the finished ones.
            compositeDisposable.clear()
        } else {
            // Covers no more pages and a page request still pending (pageRequest neither null nor
            // disposed).
            return
        }
        // The server answers todo pages as a raw string shaped like the done-task pages.
        compositeDisposable.add(CostModuleApi.todoTaskList(currentPage, PAGE_SIZE)
            .map { jsonStr ->
                val type = object : TypeToken<BaseResult<DocumentList>>() {} .type
                // A null body or a parse failure reaches the subscriber as an error, which leaves
                // the rows and currentPage as they were.
                CostModuleApi.ApiManager.gson.fromJson<BaseResult<DocumentList>>(jsonStr!!, type)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // The view may be gone by now, so the header is reset only while the fragment is
                // shown.
                if (activity != null && isVisible && !activity!!.isFinishing)
                    requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
            }
            .subscribe(BiConsumer { result, error ->
                error?.printStackTrace()
                if (error == null) {
                    hasMore = result.data!!.danjuList!!.size == PAGE_SIZE
                    if (!loadMore) {
                        // Old rows stay on screen until a refresh's first page arrives.
                        mAdapter.clear()
                    }
                    mAdapter.addAll(result.data!!.danjuList!!)

                    if (hasMore) {
                        currentPage++
                    }
                }
            }).also { pageRequest = it })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, which hides the loading dialog, and stops any pending request from
        // delivering to the gone view.
        compositeDisposable.clear()
    }
}
