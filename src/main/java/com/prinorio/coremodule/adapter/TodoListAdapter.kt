package com.prinorio.coremodule.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.coremodule.R
import com.prinorio.coremodule.entity.ProjectInfo

/**
 * 待办/已办列表适配器
 */
class TodoListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {

    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        view.findViewById<TextView>(R.id.actNameView).text = data.actName
        view.findViewById<TextView>(R.id.custNameView).text = context.getString(R.string.custName, data.custName)
        // A null or empty projectId is replaced by a fixed placeholder text before formatting, so
        // the row never shows a blank id.
        view.findViewById<TextView>(R.id.projectIdView).text =
                context.getString(R.string.projectId, if (data.projectId.isNullOrEmpty()) "暂无项目标号" else data.projectId)
        // projectName gets the same fallback, with its own placeholder text.
        view.findViewById<TextView>(R.id.projectNameView).text =
                context.getString(R.string.projectName, if (data.projectName.isNullOrEmpty()) "暂无项目名称" else data.projectName)
    }

    override fun newView(position: Int, data: ProjectInfo, parent: ViewGroup): View? {
        return View.inflate(context, R.layout.todo_list_row, null)
    }
}
