/*
 * A RecyclerView holder that binds ButterKnife views during construction and records the item and
 * position from each bind. Subclasses override onBindViewHolder and must call super, which
 * @CallSuper enforces, so that getItem and getItemPosition stay current.
 */
package com.zenraren.aperider.features.ui;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Stays -1 until the first bind, which lets callers tell an unbound holder from one at
     * position 0.
     */
    private int itemPosition = -1;
    private T item;

    BaseViewHolder(View itemView) {
        super(itemView);
        // Runs in the constructor, so subclass @BindView fields are filled before any bind call
        // reaches them.
        ButterKnife.bind(this, itemView);
    }

    @CallSuper
    public void onBindViewHolder(T item, int itemPosition) {
        setItem(item);
        setItemPosition(itemPosition);
    }

    public int getItemPosition() {
        return itemPosition;
    }

    private void setItemPosition(int itemPosition) {
        this.itemPosition = itemPosition;
    }

    public T getItem() {
        return item;
    }

    private void setItem(T item) {
        this.item = item;
    }
}
