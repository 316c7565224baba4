/*
 * Shows approval-process to-do rows from ProjectInfo in the funds_todo_list_item layout. newView
 * inflates the row, and bindView picks a layout from procDefKey: the external-payment keys show
 * container1, the internal transfer keys container2, hb_audit container3 and fund_special
 * container4. Titles for the first two groups come from procDefKeys, a label map that isFlow can
 * replace with another set, while the last group builds its title from procDefName or heading.
 * Amounts go through money, which adds grouping and two decimals, and appear after a currency
 * label.
 */
package com.prinorio.funds.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.funds.R
import com.prinorio.funds.entity.ProjectInfo

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TodoListAdapter(context: Context) : ArraysAdapter<ProjectInfo>(context) {
    val format: NumberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA)!!
    /**
     * Uses the device's default locale and time zone, and formats only the millisecond dates in
     * the external-payment branch.
     */
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    //1----流程--
    var procDefKeys: Map<String,String> = mapOf(
            "hb_audit" to "融资合同审批流程",
            "fund_special" to "用印审批流程",
            "internal_fund_transfer" to "内部资金调拨审批流程",
            "internal_borrowing" to "内部借款流程",
            "ext_pay" to "对外支付流程",
            "no_prin_int_pay" to "对外支付流程"
    )

    //2.--流程--
    public fun isFlow(){
        // Replaces the whole label map, so only rows bound after this call show the new labels.
        // Only the external-payment and internal transfer branches read this map.
        procDefKeys= mapOf(
                "hb_audit" to "融资审批流程",
                "fund_special" to "用印审批流程",
                "internal_fund_transfer" to "内部资金调拨流程",
                "internal_borrowing" to "内部借款流程",
                "ext_pay" to "对外费用支付审批流程",
                "no_prin_int_pay" to "非同名账户还本付息审批流程"
        )
    }

    /**
     * Each branch sets the visibility of all four containers, so only that branch's block shows,
     * whatever the view held before. A procDefKey that matches no branch leaves the view
     * unchanged.
     */
    override fun bindView(view: View, position: Int, data: ProjectInfo) {
        // Same mapping as the repayment list: known codes get a label that ends in a space, and
        // any other code, null included, gets the RMB label.
        val moneyTypeStr = when (data.currency){
           "101100000001" -> "RMB "

            "101100000002" -> "USD "

            "101100000003" -> "EUR "

            "101100000004" -> "GBP "

            "101100000005" -> "ASD "

            else -> "RMB "
        }
            // Both external-payment keys share the payee layout, and a null or empty payee, bank
            // or account shows placeholder text instead.
            if(TextUtils.equals("ext_pay",data.procDefKey)||TextUtils.equals("no_prin_int_pay",data.procDefKey)){
                view.findViewById<TextView>(R.id.procDefKey).text = procDefKeys[data.procDefKey]
                view.findViewById<LinearLayout>(R.id.container1).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.container2).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container3).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container4).visibility = View.GONE

                view.findViewById<TextView>(R.id.payee).text = if (data.payee!=null && !TextUtils.isEmpty(data.payee)) data.payee else "暂无收款人户名"
                view.findViewById<TextView>(R.id.depositBank).text = if (data.depositBank != null && !TextUtils.isEmpty(data.depositBank)) data.depositBank else "暂无收款开户银行"
                view.findViewById<TextView>(R.id.accountNumber).text = if (data.accountNumber != null && !TextUtils.isEmpty(data.accountNumber)) data.accountNumber else "暂无收款账号"
                // money returns "" for a null or empty amount, so in that case only the currency
                // label shows.
                view.findViewById<TextView>(R.id.planRepayAmt).text = moneyTypeStr + money(data.planRepayAmt)
                // A digits-only value is read as epoch milliseconds and formatted in the device's
                // default time zone, so "0" shows "1970-01-01" under UTC. Any other value, the empty
                // one too, is shown as given. A null value throws.
                val s = if(data.planRepayDate!!.isNotEmpty() && TextUtils.isDigitsOnly(data.planRepayDate)){
                    simpleDateFormat.format(Date(data.planRepayDate!!.toLong()))
                }else{
                    data.planRepayDate!!
                }
                view.findViewById<TextView>(R.id.planRepayDate).text = s
            }else if(TextUtils.equals("internal_borrowing",data.procDefKey)|| TextUtils.equals("internal_fund_transfer",data.procDefKey)){
                // The internal transfer keys show organisation and account names and the plan date
                // as given, with no placeholder text for missing values.
                view.findViewById<TextView>(R.id.procDefKey).text = procDefKeys[data.procDefKey]
                view.findViewById<LinearLayout>(R.id.container1).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container2).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.container3).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container4).visibility = View.GONE

                view.findViewById<TextView>(R.id.outOrg).text = data.outOrgName
                view.findViewById<TextView>(R.id.inOrg).text = data.inOrgName
                view.findViewById<TextView>(R.id.outAccount).text = data.outAcctName
                view.findViewById<TextView>(R.id.inAccount).text = data.inAcctName
                view.findViewById<TextView>(R.id.internalAmt).text = moneyTypeStr+ money(data.amt)
                view.findViewById<TextView>(R.id.planDate).text = data.planDate
            }else if(TextUtils.equals("fund_special",data.procDefKey)|| TextUtils.equals("hb_audit",data.procDefKey)){

            // A null or empty heading makes procDefName the title; otherwise the fixed process
            // name, " - " and the heading are joined, e.g. hb_audit with heading "A" gives
            // "融资合同审批流程 - A".
            if(TextUtils.equals("",data.heading)||data.heading==null) {
                view.findViewById<TextView>(R.id.procDefKey).text = data.procDefName
            }else {
                if(TextUtils.equals("fund_special",data.procDefKey)) {
                    view.findViewById<TextView>(R.id.procDefKey).text = "用印审批流程" + " - " + data.heading
                }else if(TextUtils.equals("hb_audit",data.procDefKey)){
                    view.findViewById<TextView>(R.id.procDefKey).text ="融资合同审批流程" + " - " + data.heading
                }else{
                    view.findViewById<TextView>(R.id.procDefKey).text = data.heading
                }
            }


            // hb_audit shows the fee row and container3 with the contract details; the fee and
            // amount use the same label and money formatting.
            if(TextUtils.equals("hb_audit",data.procDefKey)){
                    view.findViewById<LinearLayout>(R.id.ll_sxf).visibility=View.VISIBLE
                    view.findViewById<TextView>(R.id.exeRatesxf).text= moneyTypeStr + money(data.chargeAmt)
                    view.findViewById<LinearLayout>(R.id.container1).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.container2).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.container3).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(R.id.container4).visibility = View.GONE
                    view.findViewById<TextView>(R.id.loanedOrg).text = data.loanedOrg
                    view.findViewById<TextView>(R.id.bizType).text = data.bizType
                    view.findViewById<TextView>(R.id.duration).text = data.duration + "月"
                    view.findViewById<TextView>(R.id.amt).text = moneyTypeStr + money(data.amt)
                    // A present rate gets a "%" suffix, e.g. "4.35" shows "4.35%"; null or empty
                    // shows the placeholder.
                    if(data.exeRate!=null && !TextUtils.isEmpty(data.exeRate)) view.findViewById<TextView>(R.id.exeRate).text = data.exeRate + "%" else view.findViewById<TextView>(R.id.exeRate).text = "暂无合同利率"
            }else {
                // fund_special hides the fee row and shows container4 with the stamp details.
                view.findViewById<LinearLayout>(R.id.ll_sxf).visibility=View.GONE
                view.findViewById<LinearLayout>(R.id.container1).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container2).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container3).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.container4).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_yybz).text = data.stampTypeStr
                //0否 1是
                if (data.signedByBoth.toString().endsWith("1")) {
                    view.findViewById<TextView>(R.id.tv_sfxysfqs).text = "是"
                } else {
                    view.findViewById<TextView>(R.id.tv_sfxysfqs).text = "否"
                }
                //0否 1是
                if(data.relatedContract.toString().endsWith("1")){
                    view.findViewById<TextView>(R.id.tv_sfglrzht).text="是"
                }else{
                    view.findViewById<TextView>(R.id.tv_sfglrzht).text="否"
                }
                view.findViewById<TextView>(R.id.tv_yysy).text = data.reasons
            }
            }
    }

    /**
     * Inflates a new row with no parent; bindView fills it afterwards.
     */
    override fun newView(position: Int, data: ProjectInfo, parent: ViewGroup): View? {
        return mInflater.inflate(R.layout.funds_todo_list_item, null)
    }

    private fun money(money : String?) : String{
        if(money == null || TextUtils.isEmpty(money)){
            return ""
        }
        val newmoney = money.replace(",","").toDouble()

        val df = DecimalFormat("#,##0.00")
        return df.format(newmoney)
    }
}
