/*
 * Shows one unpaged list of quota rows under a pull-to-refresh frame. onViewCreated gives the
 * frame a handler whose refresh calls refreshData, sets the adapter, then calls autoRefresh, so
 * the first load takes the same path as a pull. refreshData parses the answer string into maps
 * before switching threads, then on the main thread replaces every adapter row and ends the
 * frame's refresh. Each request goes into compositeDisposable, which onDestroyView clears.
 */
package com.prinorio.cost.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.cost.BaseResult
import com.prinorio.cost.CostModuleApi
import com.prinorio.cost.R
import com.prinorio.cost.adapter.QuotaListAdapter
import com.google.gson.reflect.TypeToken

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers

class QuotaListFragment : BaseListFragment() {

    /**
     * Built on first access, which happens in onViewCreated while the fragment has a context;
     * context!! would throw if it were first read while detached.
     */
    val mAdapter: QuotaListAdapter by lazy {
        QuotaListAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.done_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).apply {
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                    // Passes listView instead of content, so a pull can start only when the
                    // ListView itself is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    refreshData()
                }
            })
        }
        listAdapter = mAdapter
        // Starts the first load through onRefreshBegin when the view opens.
        requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).autoRefresh(true)
    }

    /**
     * The quota answer is one unpaged list: {"code":1,"data":{"eduList":[...]}}.
     */
    private fun refreshData() {
        compositeDisposable.add(CostModuleApi.quotaList()
            .map { jsonStr ->
                val type = object : TypeToken<BaseResult<Map<String, List<Map<String, Any>>>>>() {} .type
                // The TypeToken carries the nested generic type to Gson; the Any values come back
                // as Gson's default objects, such as Double for numbers.
                CostModuleApi.ApiManager.gson.fromJson<BaseResult<Map<String, List<Map<String, Any>>>>>(jsonStr!!, type)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally also runs when the request is disposed, so this guard skips
                // refreshComplete once the activity is gone or finishing, or the fragment is not
                // visible.
                if (activity != null && isVisible && !activity!!.isFinishing)
                    requireView().findViewById<PtrClassicFrameLayout>(R.id.store_house_ptr_frame).refreshComplete()
            }
            .subscribe({ result ->
                mAdapter.clear()
                // Rows are replaced, not appended: three rows followed by an answer of two leaves
                // two.
                mAdapter.addAll(result.data!!["eduList"]!!)
            }, { it.printStackTrace() }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here means a late answer never reaches the adapter of a destroyed view.
        compositeDisposable.clear()
    }
}
