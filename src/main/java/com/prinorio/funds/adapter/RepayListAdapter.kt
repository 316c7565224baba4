/*
 * Shows repayment rows from RepayEntity in the funds_repay_list_item layout: newView inflates the
 * row, and bindView fills in the bank name, date, charge account and an amount. The amount is
 * interest plus principal, each parsed by money, with a currency label in front.
 */
package com.prinorio.funds.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.baselibrary.util.ScreenInfo
import com.prinorio.funds.R
import com.prinorio.funds.entity.RepayEntity

import java.text.DecimalFormat

class RepayListAdapter(context: Context) : ArraysAdapter<RepayEntity>(context) {
    val screenWidth: Int = ScreenInfo.instance.getScreenWidth()
    val format = DecimalFormat("#,###.00")
    override fun bindView(view: View, position: Int, data: RepayEntity) {
        // Known currency codes choose a label that ends in a space; any other code, null included,
        // falls back to the RMB label.
        val moneyTypeStr = when (data.currency){
            "101100000001" -> {
                "RMB "
            }
            "101100000002" -> {
                "USD "
            }
            "101100000003" -> {
                "EUR "
            }
            "101100000004" -> {
                "GBP "
            }
            "101100000005" -> {
                "ASD "
            }
            else ->"RMB "
        }
        view.findViewById<TextView>(R.id.bankName).text = data.bankName
        view.findViewById<TextView>(R.id.retDt).text = data.retDt
        view.findViewById<TextView>(R.id.chargeAcct).text = if (data.chargeAcct != null && !TextUtils.isEmpty(data.chargeAcct)) data.chargeAcct else "暂无还款账号"
        // Interest and principal are added before formatting, e.g. "1,000.5" and "200" give
        // 1200.5, which prints as "1,200.50" after the label.
        view.findViewById<TextView>(R.id.interestAmt).text = moneyTypeStr+ format.format((money(data.interestAmt)+ money(data.principalAmt)))
    }

    override fun newView(position: Int, data: RepayEntity?, parent: ViewGroup?): View {
        val view: View = mInflater.inflate(R.layout.funds_repay_list_item, null)
        return view
    }


    private fun money(money : String?) : Double{
        if(money == null || TextUtils.isEmpty(money)){
            return 0.0
        }
        return money.replace(",","").toDouble()
    }
}
