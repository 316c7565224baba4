/*
 * Fills a list of SimpleItem entries: newView creates a new HomeItemView for every position, and
 * bindView passes the item to that view's bind, skipping any view that is not a HomeItemView.
 */
package com.prinorio.funds.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.funds.widget.HomeItemView

class FundsHomeAdapter(context: Context) : ArraysAdapter<SimpleItem>(context) {

    override fun bindView(view: View?, position: Int, data: SimpleItem) {
        (view as? HomeItemView)?.bind(data)
    }

    override fun newView(position: Int, data: SimpleItem?, parent: ViewGroup?): View {
        return HomeItemView(context)
    }
}
