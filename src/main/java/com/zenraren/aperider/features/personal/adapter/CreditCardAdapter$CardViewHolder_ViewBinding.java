/*
 * Connects a CardViewHolder to its row view. It looks up the two views the holder uses and routes
 * clicks on the foreground view to onSetDefaultCard. In unbind it undoes all of this before
 * handing off to the parent binding.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.ui.SwipeItemViewHolder_ViewBinding;

public class CreditCardAdapter$CardViewHolder_ViewBinding extends SwipeItemViewHolder_ViewBinding {
  private CreditCardAdapter.CardViewHolder target;

  private View vForeground;

  @UiThread
  public CreditCardAdapter$CardViewHolder_ViewBinding(CreditCardAdapter.CardViewHolder target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    target.ivCardSelected = Utils.findRequiredViewAsType(source, R.id.ivCardSelected, "field 'ivCardSelected'", ImageView.class);
    target.tvCardTitle = Utils.findRequiredViewAsType(source, R.id.tvCardTitle, "field 'tvCardTitle'", TextView.class);
    // The foreground view is kept in a field so unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.vForeground, "method 'onSetDefaultCard'");
    vForeground = view;
    // The debouncing listener ignores a click that arrives too soon after the previous one, so a
    // rapid double tap calls onSetDefaultCard once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSetDefaultCard();
      }
    });
  }

  @Override
  public void unbind() {
    CreditCardAdapter.CardViewHolder target = this.target;
    // A second unbind fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCardSelected = null;
    target.tvCardTitle = null;

    vForeground.setOnClickListener(null);
    vForeground = null;

    // Parent cleanup runs last, after this class has released its own references.
    super.unbind();
  }
}
