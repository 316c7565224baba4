package com.prinorio.coremodule.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.coremodule.R
import com.example.shop.base.BaseListItem

class HomeItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): RelativeLayout(context, attrs, defStyleAttr),
    BaseListItem<SimpleItem> {
    init {
        View.inflate(context, R.layout.home_item_view, this)
    }

    override fun initLayout(position: Int, data: SimpleItem) {


    }

    override fun bind(data: SimpleItem) {
        findViewById<ImageView>(R.id.icon).setImageResource(data.iconRes)
        findViewById<TextView>(R.id.title).text = data.title
        if (0 != data.unRead){
            findViewById<TextView>(R.id.unRead).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.home_item_unread_bg)
        }else{
            // INVISIBLE keeps the badge's space, so the layout does not shift between items.
            findViewById<TextView>(R.id.unRead).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.home_item_normal_bg)
        }

        //特殊处理添加按钮（+）
        if (TextUtils.equals("add", data.type)){
            // This runs after the unread branch, so the "add" item always gets this background
            // whatever its unread count.
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.home_item_unsupport_bg)
        }

        // Text is set even for zero, but then the badge is hidden.
        findViewById<TextView>(R.id.unRead).text = data.unRead.toString()
    }

}
