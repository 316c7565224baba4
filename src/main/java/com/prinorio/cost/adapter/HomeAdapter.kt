/*
 * Adapter for SimpleItem rows, each shown in a HomeItemView.
 */
package com.prinorio.cost.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.funds.widget.HomeItemView

class HomeAdapter(context: Context) : ArraysAdapter<SimpleItem>(context) {
    /**
     * The cast holds because newView creates a HomeItemView for every row; any other view type
     * would throw ClassCastException.
     */
    override fun bindView(view: View, position: Int, data: SimpleItem) {
        (view as HomeItemView).bind(data)
    }

    override fun newView(position: Int, data: SimpleItem, parent: ViewGroup): View? = HomeItemView(context)
}
