/*
 * Lists done tasks with pull-to-refresh and paging at the bottom of the list. A pull, or the auto
 * refresh started in onViewCreated, calls refreshData, which reloads page 1 and replaces the
 * adapter contents. Stopping a scroll on the last row calls loadData, which appends the next page.
 * Both share currentPage, hasMore and pageRequest: a page of exactly PAGE_SIZE items means more
 * may follow and advances currentPage. Results are handled on the main thread, and each request
 * ends the refresh header if the view is still shown.
 */
package com.prinorio.cost.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.cost.CostModuleApi
import com.prinorio.cost.R
import com.prinorio.cost.adapter.TaskListAdapter

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

class DoneTaskListFragment : BaseListFragment() {

    companion object {
        /**
         * Used by both refresh and paging; a result of exactly this many items counts as full, so
         * hasMore stays true.
         */
        var PAGE_SIZE = 50
            private set
    }

    val mAdapter: TaskListAdapter by lazy {
        TaskListAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.done_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CostModuleApi.doneTaskList(
            1,
            20
        )
            .subscribeOn(Schedulers.newThread())
            .subscribe()

        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).apply {
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Allows a pull only when the list itself is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    refreshData()
                }
            })
        }
        listAdapter = mAdapter

        // The header stays visible while the refresh runs; autoRefresh then starts one at once,
        // which reaches refreshData through onRefreshBegin.
        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).isKeepHeaderWhenRefresh = true
        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            internal var mLastVisiblePosition = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // 判断当前滚动条停至的位置是否到了最底部
                if (mLastVisiblePosition + 1 == mTotalItem) {
                    // Loads only once the list comes to rest on its last row; for example, with 50
                    // rows and a last visible position of 49, 49 + 1 == 50.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        loadData()
                    }
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Records the positions that onScrollStateChanged checks when scrolling stops.
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }
        })
    }

    /**
     * The next page to request, starting at 1; it advances only after a full page.
     */
    var currentPage = 1
    var hasMore = true

    /** The page request on its way, if any: a refresh drops it, and no next page is asked for meanwhile. */
    private var pageRequest: Disposable? = null

    private fun refreshData() {
        currentPage = 1
        hasMore = true
        // Disposing the pending request keeps an older page from appending to the reset list.
        pageRequest?.dispose()
        compositeDisposable.add(CostModuleApi.doneTaskList(currentPage, PAGE_SIZE)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs on success, error or dispose; requireView would throw once the
                // view is gone, hence the guard.
                if (activity != null && isVisible && !activity!!.isFinishing)
                    requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()

            }
            .subscribe(BiConsumer { result, error ->
                error?.printStackTrace()
                if (error == null) {
                    // With PAGE_SIZE 50, 50 items set hasMore and move to page 2; 30 items end the
                    // paging.
                    hasMore = result.data!!.danjuList!!.size == PAGE_SIZE
                    // Clearing first makes a refresh replace the rows instead of appending them.
                    mAdapter.clear()
                    mAdapter.addAll(result.data!!.danjuList)

                    if (hasMore) {
                        currentPage++
                    }
                }

            }).also { pageRequest = it })
    }

    private fun loadData() {

        // True when pageRequest is null or disposed; a BiConsumer subscription reports itself
        // disposed once it has finished.
        if (hasMore && pageRequest?.isDisposed != false) {

            // No request, not even a refresh, is pending here; this drops the finished ones.
            compositeDisposable.clear()

            compositeDisposable.add(CostModuleApi.doneTaskList(currentPage, PAGE_SIZE)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    if (activity != null && isVisible && !activity!!.isFinishing)
                        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()

                }
                .subscribe(BiConsumer { result, error ->
                    error?.printStackTrace()
                    if (error == null) {
                        hasMore = result.data!!.danjuList!!.size == PAGE_SIZE

                        // Unlike a refresh, the next page is appended after the rows already
                        // shown.
                        mAdapter.addAll(result.data!!.danjuList!!)

                        if (hasMore) {
                            currentPage++
                        }
                    }

                }).also { pageRequest = it })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes every request still held, so no callback reaches the view after it is
        // destroyed.
        compositeDisposable.clear()
    }
}
