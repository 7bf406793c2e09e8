/*
 * Shows a list of report strings as tappable rows and opens a matching screen for the tapped row.
 * setReports copies the given strings into the adapter's own list and redraws. onBindViewHolder
 * fills each row and sets its icon and click listener, and the listener chooses the screen from
 * the row's current position. Rows 0 to 6 each lead to a screen; taps on any other row do nothing.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitFourActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitOneActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitThreeActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitTwoActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideWebActivity;

import java.util.ArrayList;
import java.util.List;

public class UserGuideAdapter extends RecyclerView.Adapter<UserGuideAdapter.UserGuideViewHolder> {

    /**
     * The adapter owns this list. setReports replaces its contents rather than keeping the
     * caller's list, so later changes to that list do not appear until setReports is called again.
     */
    private List<String> reports = new ArrayList<>();

    UserGuideAdapter() {}

    @NonNull
    @Override
    public UserGuideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder inflates its own row and viewType is ignored, so every row uses the same
        // layout.
        return new UserGuideViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull final UserGuideViewHolder holder, final int position) {
        final String report = reports.get(position);
        holder.tvReportName.setText(report);
        // Both branches set the left drawable because holders are recycled: row 7 gets report_img
        // and every other row gets ic_bullet. Without the else, a recycled holder would keep row
        // 7's icon.
        if (position == 7) {
            holder.tvReportName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.report_img, 0, 0, 0);
        } else {
            holder.tvReportName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bullet, 0, 0, 0);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // Reads getAdapterPosition at tap time rather than the bound position, so the
                // choice follows the row's current place. NO_POSITION (-1) and positions 7 and
                // above match no case, so the tap does nothing. Rows 2, 3 and 5 open the web
                // screen with type 5, 2 and 3 respectively.
                switch (holder.getAdapterPosition()) {
                    case 0:
                        context.startActivity(new Intent(context, UserGuideSubmitOneActivity.class));
                        break;
                    case 1:
                        context.startActivity(new Intent(context, UserGuideSubmitTwoActivity.class));
                        break;
                    case 2:
                        startWebActivity(5, context);
                        break;
                    case 3:
                        startWebActivity(2, context);
                        break;
                    case 4:
                        context.startActivity(new Intent(context, UserGuideSubmitThreeActivity.class));
                        break;
                    case 5:
                        startWebActivity(3, context);
                        break;
                    case 6:
                        context.startActivity(new Intent(context, UserGuideSubmitFourActivity.class));
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return reports == null ? 0 : reports.size();
    }

    /**
     * Sends type as the int extra "type" to UserGuideWebActivity.
     */
    private void startWebActivity(int type, Context context) {
        Intent intent = new Intent(context, UserGuideWebActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * reportList must not be null, because ArrayList.addAll throws NullPointerException on null.
     * notifyDataSetChanged then redraws every row.
     */
    void setReports(List<String> reportList) {
        reports.clear();
        reports.addAll(reportList);
        notifyDataSetChanged();
    }

    static class UserGuideViewHolder extends RecyclerView.ViewHolder {

        TextView tvReportName;

        /**
         * Inflates cell_report with no parent, so the row is not attached here; the RecyclerView
         * attaches it later.
         */
        UserGuideViewHolder(Context context) {
            this(LayoutInflater.from(context).inflate(R.layout.cell_report, null));
        }

        private UserGuideViewHolder(View itemView) {
            super(itemView);
            // The row layout needs a TextView with id tvReportName; any other view type makes this
            // cast throw ClassCastException.
            tvReportName = (TextView) itemView.findViewById(R.id.tvReportName);
        }

    }

}
