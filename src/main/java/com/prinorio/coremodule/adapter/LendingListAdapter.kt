/*
 * Shows each ProjectInfo as a lending row. newView inflates lending_list_row. bindView fills the
 * contract, customer, tranche, planned-date and amount texts, then picks a status icon. The
 * adapter creates one currency formatter and reuses it for every row.
 */
package com.prinorio.coremodule.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.coremodule.R
import com.prinorio.coremodule.entity.ProjectInfo
import java.text.NumberFormat
import java.util.Locale

/**
 * 放款信息列表适配器
 */
class LendingListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {
    /**
     * Formats amounts as Chinese currency. For example, 1234.5 becomes ¥1,234.50 before it is put
     * into the grantMoney string.
     */
    val format: NumberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA)!!

    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        view.findViewById<TextView>(R.id.contractCodeView).text = context.getString(R.string.contractCode, data.contractCode)
        view.findViewById<TextView>(R.id.custNameView).text = context.getString(R.string.custName, data.custName)
        view.findViewById<TextView>(R.id.trancheidView).text = context.getString(R.string.trancheid, data.trancheid)
        view.findViewById<TextView>(R.id.plangrantdateView).text = context.getString(R.string.plangrantdate, data.plangrantdate)
        view.findViewById<TextView>(R.id.grantMoneyView).text = context.getString(R.string.grantMoney, format.format(data.grantMoney))
        view.findViewById<ImageView>(R.id.isGrantedView).let {
            // Only the exact string "1" selects the granted icon. A null, empty, "0" or any other
            // value gets the not-granted icon.
            it.setImageResource(if (TextUtils.equals("1", data.isGranted)) R.drawable.i_lendinghas else R.drawable.i_lendingnot)
        }
    }

    override fun newView(position: Int, data: ProjectInfo, parent: ViewGroup): View? {
        return mInflater.inflate(R.layout.lending_list_row, null)
    }
}
