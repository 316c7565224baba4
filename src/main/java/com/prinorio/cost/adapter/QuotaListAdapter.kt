package com.prinorio.cost.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.cost.R

import java.text.NumberFormat
import java.util.Locale

/**
 * Rows are the eduList records as Gson reads them into maps, so the amounts arrive as Double.
 */
class QuotaListAdapter(context: Context) : ArraysAdapter<Map<String, Any>>(context) {
    /**
     * Formats amounts as Chinese yuan, so 5000.0 shows as "¥5,000.00".
     */
    val format: NumberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA)!!

    override fun bindView(view: View, position: Int, data: Map<String, Any>) {
        view.findViewById<TextView>(R.id.fxiangmuView).text = data["fxiangmu"] as String?
        view.findViewById<TextView>(R.id.fzongeView).text = context.getString(R.string.cost_fzonge, format.format(data["fzonge"]))
        view.findViewById<TextView>(R.id.fyiyongView).text = context.getString(R.string.cost_fyiyong, format.format(data["fyiyong"]))
        view.findViewById<TextView>(R.id.fshengyuView).text = context.getString(R.string.cost_fshengyu, format.format(data["fshengyu"]))
    }

    override fun newView(position: Int, data: Map<String, Any>?, parent: ViewGroup?): View = mInflater.inflate(R.layout.cost_quota_item, null)
}
