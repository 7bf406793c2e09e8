/*
 * Shows the user's saved cards in a RecyclerView, followed by one trailing add-card row.
 * updateData copies the supplied cards into the adapter's own list and refreshes. getItemCount and
 * getItemViewType treat the final position as the add-card row and every earlier position as a
 * card. Row actions (set default on tap, delete on swipe, add a new card) are forwarded to the
 * hosting MyBalanceActivity and ignored when the row's context is any other kind.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.MyBalanceActivity;
import com.zenraren.aperider.features.personal.bean.UserCardBean;
import com.zenraren.aperider.features.ui.SwipeItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CreditCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CARD_ITEM_TYPE = 1000;
    private static final int ADD_CARD_ITEM_TYPE = 1001;

    private List<UserCardBean> items = new ArrayList<>();

    /**
     * Accepts null as an empty list; the list then shows only the add-card row.
     */
    public void updateData(List<UserCardBean> list) {
        setData(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown view types fall back to the add-card layout as well.
        final View addCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_card, parent, false);
        switch (viewType) {
            case CARD_ITEM_TYPE:
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_account_card, parent, false);
                return new CardViewHolder(itemView);
            case ADD_CARD_ITEM_TYPE:
                return new AddCardViewHolder(addCardView);
            default:
                return new AddCardViewHolder(addCardView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on view type, so items.get(position) is reached only for positions before the
        // last and never indexes past the card list.
        switch (holder.getItemViewType()) {
            case CARD_ITEM_TYPE:
                ((CardViewHolder) holder).onBindViewHolder(items.get(position), position);
                break;
            case ADD_CARD_ITEM_TYPE:
                // The method reference passes the tapped row view, whose context is used to find
                // the activity.
                holder.itemView.setOnClickListener(this::onAddNewCard);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 2 cards the count is 3, so positions 0 and 1 are cards and position 2 is
        // the add-card row; with no cards, position 0 is the add-card row.
        return position == getItemCount() - 1 ? ADD_CARD_ITEM_TYPE : CARD_ITEM_TYPE;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the add-card row, so the count is never zero.
        return items.size() + 1;
    }


    private void setData(List<UserCardBean> list) {
        // Clearing and refilling keeps the same internal list, so later changes to the caller's
        // list do not reach the adapter.
        list = list == null ? new ArrayList<>() : list;
        items.clear();
        items.addAll(list);
    }

    private void onAddNewCard(View v) {
        final Context context = v.getContext();
        if (context instanceof MyBalanceActivity) {
            ((MyBalanceActivity) context).onAddNewCard();
        }
    }

    public static class CardViewHolder extends SwipeItemViewHolder<UserCardBean> {

        private final View itemView;

        @BindView(R.id.tvCardTitle)
        TextView tvCardTitle;

        @BindView(R.id.ivCardSelected)
        ImageView ivCardSelected;

        /**
         * The card bound most recently; the click and swipe handlers act on it, so it must be set
         * by a bind before they fire.
         */
        private UserCardBean userCard;

        CardViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        @Override
        protected void onSwipe(int position) {
            // A swipe on the row is treated as a delete request for the bound card.
            onDeleteCard();
        }

        @Override
        public void onBindViewHolder(UserCardBean item, int position) {
            super.onBindViewHolder(item, position);
            this.userCard = item;
            tvCardTitle.setText(item.getMask());
            // Only the default card shows the selection mark; other cards use GONE, so a recycled
            // row does not keep a mark from its previous card.
            ivCardSelected.setVisibility(item.isDefault() ? View.VISIBLE : View.GONE);
        }

        @OnClick(R.id.vForeground)
        void onSetDefaultCard() {
            final Context context = itemView.getContext();
            if (context instanceof MyBalanceActivity) {
                ((MyBalanceActivity) context).onSetDefaultCard(userCard);
            }
        }

        void onDeleteCard() {
            final Context context = itemView.getContext();
            if (context instanceof MyBalanceActivity) {
                ((MyBalanceActivity) context).onDeleteCard(userCard);
            }
        }
    }

    static class AddCardViewHolder extends RecyclerView.ViewHolder {

        AddCardViewHolder(View itemView) {
            super(itemView);
        }
    }
}
