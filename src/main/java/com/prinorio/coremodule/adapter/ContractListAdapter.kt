/*
 * Shows each ProjectInfo as a row with its contract code and customer name. newView inflates
 * contract_list_row, and bindView fills its two text views. Each view gets a string resource that
 * takes the field as its format argument.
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
 * 合同信息列表适配器
 */
class ContractListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {

    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        view.findViewById<TextView>(R.id.contractCodeView).text = context.getString(R.string.contractCode, data.contractCode)
        view.findViewById<TextView>(R.id.custNameView).text = context.getString(R.string.custName, data.custName)
    }

    override fun newView(position: Int, data: ProjectInfo, parent: ViewGroup): View? {
        return mInflater.inflate(R.layout.contract_list_row, null)
    }
}
