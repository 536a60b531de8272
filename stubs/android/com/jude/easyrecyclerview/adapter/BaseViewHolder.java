/*
 * Stand-in for EasyRecyclerView's com.jude.easyrecyclerview.adapter.BaseViewHolder: no registry
 * serves EasyRecyclerView, so this holds just the members the chat holders use.
 */
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView holder that inflates its own item layout and binds one data item M.
 */
public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    public BaseViewHolder(ViewGroup parent, @LayoutRes int res) {
        super(LayoutInflater.from(parent.getContext()).inflate(res, parent, false));
    }

    /** Binds the item at this holder's position. */
    public abstract void setData(M data);

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(@IdRes int id) {
        return (T) itemView.findViewById(id);
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    /** Position of the bound item in the adapter's data (this stand-in has no header rows). */
    protected int getDataPosition() {
        return getAdapterPosition();
    }
}
