/*
 * Shows each ProjectInfo as a payment-collection row. newView inflates pay_info_list_row. bindView
 * fills the contract, customer, rental id, due-date and amount texts, then picks a collection
 * status icon. The adapter creates one currency formatter and uses it for every row.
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
 * 收缴信息列表适配器
 */
class PayInfoListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {

    /**
     * Currency format for Locale.CHINA. For example, a rentalAmt of 1234.5 is shown as ¥1,234.50
     * inside the rentalAmt string.
     */
    val format: NumberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA)!!

    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        view.findViewById<TextView>(R.id.contractCodeView).text = context.getString(R.string.contractCode, data.contractCode)
        view.findViewById<TextView>(R.id.custNameView).text = context.getString(R.string.custName, data.custName)
        view.findViewById<TextView>(R.id.rentalIdView).text = context.getString(R.string.rentalId, data.rentalId)
        view.findViewById<TextView>(R.id.dueDteView).text = context.getString(R.string.dueDte, data.dueDte)
        view.findViewById<TextView>(R.id.rentalAmtView).text = context.getString(R.string.rentalAmt, format.format(data.rentalAmt))
        view.findViewById<ImageView>(R.id.retFlgView).let {
            // retFlg must equal "1" exactly to show the collected icon. A null or any other value
            // shows the not-collected icon.
            it.setImageResource(if (TextUtils.equals("1", data.retFlg)) R.drawable.i_collectionhas else R.drawable.i_collectionnot)
        }
    }

    override fun newView(position: Int, data: ProjectInfo?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.pay_info_list_row, null)
    }
}
