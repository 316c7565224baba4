/*
 * Adapter over items of any type that gives each row an empty View and binds nothing to it.
 */
package com.prinorio.cost.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.prinorio.baselibrary.adapter.ArraysAdapter

class DocumentListAdapter(context: Context) : ArraysAdapter<Any>(context) {
    override fun newView(position: Int, data: Any, parent: ViewGroup): View? {
        return View(context)
    }

    override fun bindView(view: View, position: Int, data: Any) {

    }
}
