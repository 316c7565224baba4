package com.prinorio.baselibrary.fragment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.ListFragment
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.prinorio.baselibrary.R
import com.prinorio.baselibrary.adapter.ArraysAdapter
import com.prinorio.baselibrary.entity.SpinnerItem
import io.reactivex.disposables.CompositeDisposable

open class BaseListFragment : ListFragment() {

    /**
     * Subscriptions of this fragment; subclasses clear it when their view goes.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * The class name, e.g. "QueryListFragment".
     */
    val pageName: String = javaClass.simpleName

    private val loading = LoadingIndicator(this)

    fun showLoading() = loading.show()

    fun hideLoading() = loading.hide()

    override fun onDestroyView() {
        // A request disposed with the view never hides its indicator, so it goes here.
        hideLoading()
        super.onDestroyView()
    }

    /**
     * The fragment's view; throws IllegalStateException when there is none.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /**
     * A drop-down menu listing the items, each row its icon and title. Tapping a row calls the
     * listener with the row's position; the listener dismisses the menu.
     */
    fun initBelowPopupWindow(context: Context, items: List<SpinnerItem>, listener: AdapterView.OnItemClickListener): PopupWindow {
        val res = context.resources
        val menuAdapter = object : ArraysAdapter<SpinnerItem>(context) {
            override fun newView(position: Int, data: SpinnerItem, parent: ViewGroup): View {
                val padding = res.getDimensionPixelSize(R.dimen.base_menu_row_padding)
                val iconSize = res.getDimensionPixelSize(R.dimen.base_menu_icon_size)
                return LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(padding, padding, padding, padding)
                    addView(ImageView(context), LinearLayout.LayoutParams(iconSize, iconSize))
                    addView(TextView(context).apply {
                        setTextColor(ContextCompat.getColor(context, R.color.base_menu_text))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.base_menu_text_size))
                        setPadding(padding, 0, 0, 0)
                    })
                }
            }

            override fun bindView(view: View, position: Int, data: SpinnerItem) {
                val row = view as LinearLayout
                (row.getChildAt(0) as ImageView).setImageResource(data.iconRes)
                (row.getChildAt(1) as TextView).text = data.title
            }
        }
        menuAdapter.addAll(items)
        val listView = ListView(context).apply {
            adapter = menuAdapter
            onItemClickListener = listener
        }
        return PopupWindow(listView, res.getDimensionPixelSize(R.dimen.base_menu_width), ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.base_menu_bg)))
        }
    }
}
