/*
 * Adapter that turns DocumentInfo records into rows of the danju_item layout. newView inflates the
 * layout, then bindView fills each of its TextViews from one field of the record. Most fields go
 * through a string resource; the amount is first formatted as currency.
 */
package com.prinorio.cost.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.cost.R
import com.prinorio.cost.entity.DocumentInfo

import java.text.NumberFormat
import java.util.Locale

class TaskListAdapter(context: Context) : ArraysAdapter<DocumentInfo>(context) {
    /**
     * One formatter is shared by all rows; with the China locale it adds the yuan sign, digit
     * grouping and two decimals, so 1234.5 shows as 1,234.50 after the sign.
     */
    val format: NumberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA)!!

    /**
     * Each TextView is looked up by id on every bind, with no cached holder, so the ids must exist
     * in danju_item.
     */
    override fun bindView(view: View, position: Int, data: DocumentInfo) {
        // The table name is the only field shown as-is, without a label resource.
        view.findViewById<TextView>(R.id.fbilltypetablenameView).text = data.fbilltypetablename
        // Each label resource is filled with its field; only the amount below is checked for null
        // first.
        view.findViewById<TextView>(R.id.fnumberView).text = context.getString(R.string.cost_fnumber, data.fnumber)
        view.findViewById<TextView>(R.id.ftijiaorenView).text = context.getString(R.string.cost_ftijiaoren, data.ftijiaoren)
        view.findViewById<TextView>(R.id.fworkflownameView).text = context.getString(R.string.cost_fworkflowname, data.fworkflowname)
        view.findViewById<TextView>(R.id.fshiyouView).text = context.getString(R.string.cost_fshiyou, data.fshiyou)
        // NumberFormat cannot format null, so a missing amount leaves the value empty.
        view.findViewById<TextView>(R.id.fbaoxiaohejiView).text = context.getString(R.string.cost_fbaoxiaoheji, data.fbaoxiaoheji?.let { format.format(it) } ?: "")
        view.findViewById<TextView>(R.id.fdangqianjiedianView).text = context.getString(R.string.cost_fdangqianjiedian, data.fdangqianjiedian)
        view.findViewById<TextView>(R.id.fshenpiinfoView).text = context.getString(R.string.cost_fshenpiinfo, data.fshenpiinfo)
        view.findViewById<TextView>(R.id.fshenpiyijianView).text = context.getString(R.string.cost_fshenpiyijian, data.fshenpiyijian)
    }

    /**
     * Inflating with a null parent means the root's layout parameters in the XML are not applied
     * against the list.
     */
    override fun newView(position: Int, data: DocumentInfo?, parent: ViewGroup?): View = mInflater.inflate(R.layout.danju_item, null)
}
