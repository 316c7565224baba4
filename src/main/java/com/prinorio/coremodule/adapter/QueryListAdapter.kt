/*
 * Shows each ProjectInfo as a project query row. newView inflates query_list_row, and bindView
 * writes the project id, project name and customer name, each into its own string resource.
 */
package com.prinorio.coremodule.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.coremodule.R
import com.prinorio.coremodule.entity.ProjectInfo

/**
 * 项目查询列表适配器
 */
class QueryListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {

    /**
     * All three views must be present in query_list_row. Otherwise the lookup returns null and
     * setting the text fails.
     */
    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        view.findViewById<TextView>(R.id.projectIdView).text = context.getString(R.string.projectId, data.projectId)
        view.findViewById<TextView>(R.id.projectNameView).text = context.getString(R.string.projectName, data.projectName)
        view.findViewById<TextView>(R.id.custNameView).text = context.getString(R.string.custName, data.custName)
    }

    override fun newView(position: Int, data: ProjectInfo, parent: ViewGroup): View? {
        return mInflater.inflate(R.layout.query_list_row, null)
    }
}
