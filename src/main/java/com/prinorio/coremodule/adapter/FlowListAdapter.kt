/*
 * Shows each ProjectInfo as a flow-tracking row. newView inflates flow_list_row, and bindView
 * fills the grant id, step name, customer and contract code views. Every id that bindView looks up
 * must exist in that layout, or setting its text fails.
 */
package com.prinorio.coremodule.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.coremodule.R
import com.prinorio.coremodule.entity.ProjectInfo

/**
 * 流程跟踪列表适配器
 */
class FlowListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {

    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        // Visibility is set in both branches, so it always follows the current grantId: hidden
        // when grantId is null or empty, visible otherwise.
        view.findViewById<TextView>(R.id.grantIdView).visibility = if (TextUtils.isEmpty(data.grantId)) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.grantIdView).text = context.getString(R.string.grantId, data.grantId)
        // actName is shown as it is, with no format string around it.
        view.findViewById<TextView>(R.id.actNameView).text = data.actName
        view.findViewById<TextView>(R.id.custNameView).text = context.getString(R.string.custName, data.custName)
        view.findViewById<TextView>(R.id.contractCodeView).text = context.getString(R.string.contractCode, data.contractCode)
    }

    override fun newView(position: Int, data: ProjectInfo?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.flow_list_row, null)
    }
}
