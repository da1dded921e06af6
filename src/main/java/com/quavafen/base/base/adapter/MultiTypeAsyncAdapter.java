/*
 * Shows IItems in a RecyclerView. Each item's layout id doubles as its view type,
 * onCreateViewHolder inflates that id as is, and onBindViewHolder lets the item fill the view.
 * Items that share a layout share recycled holders, so bind must set every part of the view it
 * uses rather than rely on a fresh inflate.
 */
package com.quavafen.base.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for items of several layouts; each item's layout is its view type. setData diffs the new
 * list against the shown one off the main thread.
 */
public class MultiTypeAsyncAdapter extends ListAdapter<MultiTypeAsyncAdapter.IItem, RecyclerView.ViewHolder> {

    public MultiTypeAsyncAdapter(@NonNull DiffUtil.ItemCallback<IItem> diffCallback) {
        super(diffCallback);
    }

    /**
     * The differ gets a copy, so a caller may change and pass the same list object again.
     */
    public void setData(List<IItem> items) {
        // items must not be null, since the ArrayList copy constructor throws on null; pass an
        // empty list to clear the adapter.
        submitList(new ArrayList<>(items));
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // ViewHolder is abstract, hence the empty anonymous subclass; all view work happens in
        // IItem.bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getItem(position).bind(holder.itemView);
    }

    /**
     * 条目：布局（即视图类型）及绑定
     */
    public interface IItem {
        /**
         * The item's layout resource, used as its view type.
         */
        int getLayoutId();

        /**
         * Shows the item in a view inflated from getLayoutId().
         */
        void bind(View view);
    }
}
