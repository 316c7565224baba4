/*
 * Builds a grid tile in code, with no layout file: a vertical layout holding a frame, where the
 * badge sits on top of the icon at the frame's top-end corner, and the title below it. The
 * constructor fixes colours, sizes and padding once; initLayout then sizes the icon for an item,
 * and bind fills in its icon, title and count. Until initLayout runs, the icon keeps the frame's
 * default layout params.
 */
package com.prinorio.baselibrary.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.shop.base.BaseListItem
import com.prinorio.baselibrary.R
import com.prinorio.baselibrary.entity.SimpleItem

/**
 * A tile of the main grid: the icon, iconSize px square, with the unread count as a badge on its
 * top right corner, and the title below. The badge is hidden while unRead is 0.
 */
class CustomIconView(context: Context) : LinearLayout(context), BaseListItem<SimpleItem> {
    private val icon = ImageView(context)
    private val badge = TextView(context)
    private val title = TextView(context)
    /**
     * Read once and used as the badge's least width and height, its corner radius and the icon's
     * inset.
     */
    private val badgeSize = resources.getDimensionPixelSize(R.dimen.base_badge_size)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = resources.getDimensionPixelSize(R.dimen.base_icon_padding)
        setPadding(padding, padding, padding, padding)

        badge.apply {
            gravity = Gravity.CENTER
            minWidth = badgeSize
            minHeight = badgeSize
            setTextColor(ContextCompat.getColor(context, R.color.base_badge_text))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.base_badge_text_size))
            background = GradientDrawable().apply {
                // Half the size makes the badge a circle at its least size; a longer count only
                // widens it into a pill.
                cornerRadius = badgeSize / 2f
                setColor(ContextCompat.getColor(context, R.color.base_badge_bg))
            }
        }
        title.setTextColor(ContextCompat.getColor(context, R.color.base_icon_title))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.base_icon_title_size))

        addView(FrameLayout(context).apply {
            addView(icon)
            // Added after the icon, so it is drawn on top of it.
            addView(badge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        addView(title)
    }

    /**
     * Sizes the icon; the badge overlaps its corner by half the badge size.
     */
    override fun initLayout(position: Int, data: SimpleItem) {
        // With badgeSize 20 and iconSize 48, the icon gets 10 px on every side, so the frame is 68
        // px square and the 20 px badge in its corner covers 10 px of the icon each way.
        val inset = badgeSize / 2
        icon.layoutParams = FrameLayout.LayoutParams(data.iconSize, data.iconSize).apply {
            setMargins(inset, inset, inset, inset)
        }
    }

    override fun bind(data: SimpleItem) {
        icon.setImageResource(data.iconRes)
        title.text = data.title
        badge.text = data.unRead.toString()
        // Any count but 0, negative ones included, shows the badge.
        badge.visibility = if (data.unRead == 0) View.GONE else View.VISIBLE
    }
}
