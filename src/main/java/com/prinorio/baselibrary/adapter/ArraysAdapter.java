package com.prinorio.baselibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over an array of items. Subclasses create a row in newView, which is called only
 * when there is no view to reuse, and fill it in bindView, which is called for every row shown.
 */
public abstract class ArraysAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater mInflater;
    private final List<T> items = new ArrayList<>();

    public ArraysAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends the items; a null collection changes nothing.
     */
    public void addAll(Collection<? extends T> collection) {
        if (collection == null) {
            return;
        }
        items.addAll(collection);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItem(position);
        View view = convertView == null ? newView(position, data, parent) : convertView;
        bindView(view, position, data);
        return view;
    }

    protected abstract View newView(int position, T data, ViewGroup parent);

    protected abstract void bindView(View view, int position, T data);
}
