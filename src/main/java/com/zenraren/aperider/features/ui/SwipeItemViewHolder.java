/*
 * Adds background and foreground views to a bound holder. getForeground exposes the view that
 * RecyclerItemTouchHelper draws and moves, and subclasses react to a finished swipe in onSwipe.
 */
package com.zenraren.aperider.features.ui;

import android.view.View;

import butterknife.BindView;

import com.zenraren.aperider.R;

public abstract class SwipeItemViewHolder<T> extends BaseViewHolder<T> {

    @BindView(R.id.vBackground)
    View vBackground;

    @BindView(R.id.vForeground)
    View vForeground;

    public SwipeItemViewHolder(View itemView) {
        super(itemView);
    }

    public View getForeground() {
        return vForeground;
    }

    /**
     * Receives the direction flag that RecyclerItemTouchHelper.onSwiped passes through.
     */
    protected abstract void onSwipe(int direction);
}
