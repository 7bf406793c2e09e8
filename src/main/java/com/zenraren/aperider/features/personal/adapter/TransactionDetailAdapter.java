/*
 * Lists account transactions, with dividers between rows. Each row shows a type name, a 12-hour
 * timestamp followed by an AM or PM marker, and a signed amount. getView first sets the divider
 * from the row position, then fills the text fields from the bean at that position.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.bean.TransactionDetailBean;
import com.zenraren.aperider.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TransactionDetailAdapter extends BaseAdapter {
    private Context myContext;
    private List<TransactionDetailBean> list;
    private LayoutInflater inflater;

    public TransactionDetailAdapter(Context myContext, List<TransactionDetailBean> list) {
        this.myContext = myContext;
        this.list = list;
        inflater = LayoutInflater.from(this.myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TransactionDetailBean getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (null == view) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.transaction_detail_adapter, null);
            holder.name = view.findViewById(R.id.transaction_detail_name);
            holder.time = view.findViewById(R.id.transaction_detail_time);
            holder.money = view.findViewById(R.id.transaction_detail_money);
            holder.line = view.findViewById(R.id.transaction_detail_item_line);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // no divider below the last item
        if (i == list.size() - 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            // A recycled view may come from the last row with its divider hidden, so every other
            // row sets it visible again.
            holder.line.setVisibility(View.VISIBLE);
        }

        final TransactionDetailBean item = getItem(i);
        holder.name.setText(item.getTypeStr());

        final String millis = CommonUtils.dateToStamp(item.getDate());

        // hh is the 12-hour hour, which is why the AM or PM marker is appended separately below.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy hh:mm");
        final String time = format.format(new Date(Long.parseLong(millis)));

        // The same millisecond value feeds both the formatted text and getAmOrPm. A result of 0
        // picks the am string and any other the pm string, uppercased in either case.
        if (CommonUtils.getAmOrPm(Long.parseLong(millis)) == 0) {
            // double_text is used as a format with the time text and the marker as its two
            // arguments.
            holder.time.setText(String.format(myContext.getString(R.string.double_text), time, myContext.getString(R.string.am).toUpperCase()));
        } else {
            holder.time.setText(String.format(myContext.getString(R.string.double_text), time, myContext.getString(R.string.pm).toUpperCase()));
        }

        final String amount = item.getAmount();
        // The amount is parsed as a double before rounding to two places, so a non-numeric amount
        // throws.
        final String money = CommonUtils.DoubleRetainTwo(Double.parseDouble(amount));

        // Type "2" gets a plus sign and types "1", "3" and "4" a minus; with money "3.00", type 2
        // shows "+ 3.00".
        if ("1".equals(item.getType())) {
            holder.money.setText(String.format("- %s", money));
        } else if ("2".equals(item.getType())) {
            holder.money.setText(String.format("+ %s", money));
        } else if ("3".equals(item.getType())) {
            holder.money.setText(String.format("- %s", money));
        } else if ("4".equals(item.getType())) {
            holder.money.setText(String.format("- %s", money));
        }

        return view;
    }

    private class ViewHolder {
        TextView name;
        TextView time;
        TextView money;
        View line;
    }
}
