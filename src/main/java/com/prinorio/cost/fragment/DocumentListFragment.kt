/*
 * Shows a list of documents: once the view exists, it attaches a lazily built adapter, asks for
 * the first page of up to 20 documents off the main thread, and appends the returned list to the
 * adapter on the main thread.
 */
package com.prinorio.cost.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.cost.CostModuleApi
import com.prinorio.cost.R
import com.prinorio.cost.adapter.TaskListAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DocumentListFragment : BaseListFragment() {

    /**
     * Built on first use; context!! throws if the fragment is not attached then, so it is first
     * read in onViewCreated while attached.
     */
    private val mAdapter: TaskListAdapter by lazy {
        TaskListAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.document_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached before the request starts, so the documents show as soon as
        // addAll runs.
        listAdapter = mAdapter
        // Requests page 1 with 20 documents on a new thread and shows them on the main thread.
        CostModuleApi.documentList(
            1,
            20
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { mAdapter.addAll(it.data!!.danjuList) }
    }
}
