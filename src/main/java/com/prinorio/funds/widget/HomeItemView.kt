/*
 * A list row that inflates its own layout once, when it is built, and on each bind shows an icon
 * and an unread-count badge taken from a SimpleItem.
 */
package com.prinorio.funds.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.funds.R
import com.example.shop.base.BaseListItem
import kotlinx.android.synthetic.main.funds_home_item_view.view.*

class HomeItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context,
        attrs, defStyleAttr), BaseListItem<SimpleItem> {
    init {
        View.inflate(context, R.layout.funds_home_item_view, this)
    }

    override fun initLayout(position: Int, data: SimpleItem) {
    }

    override fun bind(data: SimpleItem) {
        icon.setImageResource(data.iconRes)
        // A zero count hides the badge with INVISIBLE, so it keeps its space in the row. The text
        // is still set in either case, so a count of 3 shows "3".
        if (data.unRead != 0) {
            unRead.visibility = View.VISIBLE
        }else{
            unRead.visibility = View.INVISIBLE
        }
        unRead.text = data.unRead.toString()
    }

}
