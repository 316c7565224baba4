// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), written for this
// project from its callers (RepayListFragment and its list layout).
// setAdapter wraps each row as [original row | menu item views] in a SwipeRow; a horizontal swipe
// on a row scrolls it to reveal (left) or hide (right) its menu. Anything that is not a swipe is
// left to ListView, so a plain tap still reaches the normal item click.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    /**
     * No swipe or menu-state callbacks exist here; the library also reports swipe start and end
     * through setOnSwipeListener and menu opening and closing through
     * setOnMenuStateChangeListener.
     */
    private OnMenuItemClickListener menuItemClickListener;
    private SwipeRow touchedRow;
    private SwipeRow openRow;
    private float downX;
    private float downY;
    private int startScroll;
    private boolean swiping;
    private boolean vertical;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeAdapter(adapter));
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        vertical = false;
        int position = pointToPosition((int) downX, (int) downY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchedRow = child instanceof SwipeRow ? (SwipeRow) child : null;
        if (openRow != null && openRow != touchedRow) close(openRow);
        startScroll = touchedRow == null ? 0 : touchedRow.getScrollX();
    }

    /** True once the finger has gone sideways past the touch slop before going vertically past it. */
    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (!vertical && dy > touchSlop && dy >= dx) vertical = true;
        return !vertical && touchedRow != null && touchedRow.menuWidth() > 0 && dx > touchSlop && dx > dy;
    }

    private void close(SwipeRow row) {
        row.scrollTo(0, 0);
        if (openRow == row) openRow = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) onDown(ev);
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isSwipe(ev)) {
                    swiping = true;
                    // ListView must not turn this gesture into a press or an item click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Only a leftward drag reveals a menu on the right; the library's
                    // setSwipeDirection can also set it for the other side, which this stub lacks.
                    int x = startScroll - (int) (ev.getX() - downX);
                    // The row tracks the finger and snaps with plain scrollTo calls on release;
                    // the library opens and closes menus with an animated scroll whose
                    // interpolators can be set.
                    touchedRow.scrollTo(Math.max(0, Math.min(touchedRow.menuWidth(), x)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    if (touchedRow.getScrollX() > touchedRow.menuWidth() / 2) {
                        touchedRow.scrollTo(touchedRow.menuWidth(), 0);
                        openRow = touchedRow;
                    } else {
                        close(touchedRow);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** One list row: the original row at full width, the menu item views laid out to its right. */
    private static class SwipeRow extends ViewGroup {
        final SwipeMenu menu;
        View content;
        int position;

        SwipeRow(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
        }

        void setContent(View view) {
            if (content == view) return;
            if (content != null) removeView(content);
            content = view;
            addView(view, 0);
        }

        int menuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) width += item.getWidth();
            return width;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
            int height = content.getMeasuredHeight();
            for (int i = 1; i < getChildCount(); i++) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(menu.getMenuItems().get(i - 1).getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = r - l;
            content.layout(0, 0, x, b - t);
            for (int i = 1; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(x, 0, x + child.getMeasuredWidth(), b - t);
                x += child.getMeasuredWidth();
            }
        }
    }

    private class SwipeAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        SwipeAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = (SwipeRow) convertView;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null) {
                row = newRow();
            }
            row.setContent(content);
            row.position = position;
            close(row);
            return row;
        }

        private SwipeRow newRow() {
            // No view type is recorded on the menu, so a creator cannot vary menus by row type as
            // the library's SwipeMenu.getViewType allows.
            SwipeMenu menu = new SwipeMenu(getContext());
            if (menuCreator != null) menuCreator.create(menu);
            final SwipeRow row = new SwipeRow(getContext(), menu);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                // Each item becomes a bare TextView; the library's items can also carry an icon,
                // which this stub neither stores nor draws.
                TextView view = new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setBackground(item.getBackground());
                view.setText(item.getTitle());
                view.setTextColor(item.getTitleColor());
                view.setTextSize(item.getTitleSize());
                final int index = i;
                view.setOnClickListener(v -> {
                    if (menuItemClickListener != null
                            && !menuItemClickListener.onMenuItemClick(row.position, row.menu, index)) {
                        close(row);
                    }
                });
                // A focusable child would keep ListView from delivering the row's item click.
                view.setFocusable(false);
                row.addView(view);
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
