/*
 * Shows repayment records in a list and lets the user delete them by swiping. When the view is
 * inflated, the fragment sets up the host activity's title bar. In onViewCreated it installs the
 * swipe menu, starts the first load and attaches the adapter, in that order. Each load clears
 * compositeDisposable before adding its own subscription, so a newer load drops an older pending
 * one. A successful delete triggers a fresh load, and tapping a row opens a web page for that
 * receipt.
 */
package com.prinorio.funds.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.baoyz.swipemenulistview.SwipeMenuListView
import com.prinorio.baselibrary.BaseConstant
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.fragment.BaseListFragment
import com.prinorio.baselibrary.fragment.BaseWebViewFragment
import com.prinorio.baselibrary.util.DensityUtil
import com.prinorio.baselibrary.util.ToastUtil
import com.prinorio.funds.FundsModuleApi
import com.prinorio.funds.R
import com.prinorio.funds.adapter.RepayListAdapter

import io.reactivex.android.schedulers.AndroidSchedulers

class RepayListFragment : BaseListFragment() {

    /**
     * Lazy, so the adapter is built on first use, when the fragment already has a context.
     */
    val mAdapter: RepayListAdapter by lazy { RepayListAdapter(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.funds_repay_list_fragment, container, false)
        setupTitleBar()
        return view
    }

    private fun setupTitleBar() {
        activity.title = "还本付息"
        (activity as CommonFragmentActivity).setCustomTitleColor(resources.getColor(R.color.appColor))
        val titleBar = activity.findViewById<View>(R.id.main_titlebar)
        titleBar.visibility = View.VISIBLE
        titleBar.setBackgroundColor(Color.parseColor("#e8feff"))
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each row's menu gets exactly one item, so the click listener's index is always 0.
        val creator = SwipeMenuCreator { menu ->
            val deleteItem = SwipeMenuItem(context)
            deleteItem.background = ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25))
            deleteItem.width = DensityUtil.dip2px(80f)
            deleteItem.title = "删除"
            deleteItem.titleColor = Color.WHITE
            deleteItem.titleSize = 14
            menu.addMenuItem(deleteItem)
        }
        // The first load reports its progress through loadData's doOnSubscribe as well.
        showLoading()
        loadData()
        // This cast needs funds_repay_list_fragment to declare its list as a SwipeMenuListView.
        val swipeMenuListView = listView as SwipeMenuListView
        swipeMenuListView.setMenuCreator(creator)
        // Swiping an item reveals a delete action; the list is reloaded once the server confirms
        swipeMenuListView.setOnMenuItemClickListener { position, menu, index ->
            val item = mAdapter.getItem(position)
            FundsModuleApi.deleteRepay(item.receiptId.toString(), item.retDt.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, error ->
                    if (null == error && result!!) {
                        loadData()
                    } else {
                        ToastUtil.show("删除失败")
                    }
                }
            // Returning false lets the swipe menu close after the tap.
            return@setOnMenuItemClickListener false
        }
        listAdapter = mAdapter
    }

    private fun loadData() {
        // Disposes any earlier load still running, so a stale response can't overwrite newer data.
        compositeDisposable.clear()
        val disposable = FundsModuleApi.repayList()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doAfterTerminate { hideLoading() }
            .subscribe { result, error ->
                error?.printStackTrace()
                if (null == error) {
                    // Clearing first replaces the rows rather than appending a duplicate copy of
                    // the list.
                    mAdapter.clear()
                    mAdapter.addAll(result)
                } else {
                    ToastUtil.show("加载失败请重试")
                }
            }
        compositeDisposable.addAll(disposable)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val item = mAdapter.getItem(position)
        // The receipt id is the only parameter the web page receives.
        val url = FundsModuleApi.HOST + "leasecore/fundAPP/html/Pay_all.html?payId=${item.receiptId}"
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putInt("navColor", Color.parseColor("#e8feff"))
        bundle.putInt("titleColor", Color.parseColor("#0f2c66"))
        val intent = Intent(context, CommonFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here keeps a late response from touching a destroyed view.
        compositeDisposable.clear()
    }
}
