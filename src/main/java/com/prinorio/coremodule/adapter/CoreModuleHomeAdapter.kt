/*
 * Shows SimpleItem entries as HomeItemView tiles. newView builds the tile and initialises it with
 * the position and item. bindView then hands the item to that same tile.
 */
package com.prinorio.coremodule.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.coremodule.widget.HomeItemView

class CoreModuleHomeAdapter(context: Context):ArraysAdapter<SimpleItem>(context) {
    override fun bindView(view: View, position: Int, data: SimpleItem) {
        // The cast works only for views that newView created, because any other view type here
        // throws ClassCastException.
        val customIconView: HomeItemView = view as HomeItemView
        customIconView.bind(data)
    }

    override fun newView(
        position: Int,
        data: SimpleItem,
        parent: ViewGroup
    ): View {
        val customIconView = HomeItemView(context)
        customIconView.initLayout(position, data)
        return customIconView
    }
}
