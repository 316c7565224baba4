/*
 * Adapter for a grid of SimpleItem entries, each drawn as a CustomIconView on the home icon
 * background. newView builds and styles the view, and bindView refills it.
 */
package com.prinorio.leasing.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.baselibrary.widget.CustomIconView
import com.prinorio.leasing.R

class MainGridAdapter(context: Context) : ArraysAdapter<SimpleItem>(context) {

  override fun newView(position: Int, data: SimpleItem, parent: ViewGroup): View {
    val view = CustomIconView(context)
    view.initLayout(position, data)
    view.background = context.resources.getDrawable(R.drawable.home_icon_bg)
    return view
  }

  /**
   * The cast relies on newView, which only returns CustomIconView instances.
   */
  override fun bindView(view: View, position: Int, data: SimpleItem) {
    (view as CustomIconView).bind(data)
  }
}
