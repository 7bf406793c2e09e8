/*
 * Fills a SwipeItemViewHolder's vBackground and vForeground from the item view, and clears them
 * again on unbind.
 */
package com.zenraren.aperider.features.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenraren.aperider.R;

public class SwipeItemViewHolder_ViewBinding implements Unbinder {
    private SwipeItemViewHolder target;

    @UiThread
    public SwipeItemViewHolder_ViewBinding(SwipeItemViewHolder target, View source) {
        this.target = target;

        // findRequiredView fails when the id is missing, so every layout used with
        // SwipeItemViewHolder must contain both vBackground and vForeground.
        target.vBackground = Utils.findRequiredView(source, R.id.vBackground, "field 'vBackground'");
        target.vForeground = Utils.findRequiredView(source, R.id.vForeground, "field 'vForeground'");
    }

    @Override
    @CallSuper
    public void unbind() {
        SwipeItemViewHolder target = this.target;
        // Binding is cleared at most once: the first call nulls target, so any later call throws
        // here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the view fields are reset, so a repeated call is caught by the check
        // above.
        this.target = null;

        target.vBackground = null;
        target.vForeground = null;
    }
}
