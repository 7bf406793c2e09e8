/*
 * Renders a list of reward coupons, one row each, with the coupon name, its expiry date, a used
 * marker and a description that depends on the coupon type. The constructor keeps the list by
 * reference, so every getCount and getView call reads its current size and contents.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.bean.MyRewardsBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyRewardsAdapter extends BaseAdapter {
    private Context myContext;
    private List<MyRewardsBean> list;
    private LayoutInflater inflater;

    public MyRewardsAdapter(Context myContext, List<MyRewardsBean> list) {
        this.myContext = myContext;
        this.list = list;
        inflater = LayoutInflater.from(this.myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyRewardsBean getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            // A new row builds its holder once and stores it in the tag, so recycled rows skip the
            // lookups.
            view = inflater.inflate(R.layout.adapter_my_rewards_item, null);
            holder.name = view.findViewById(R.id.my_rewards_adapter_item_name);
            holder.time = view.findViewById(R.id.my_rewards_adapter_item_time);
            holder.description = view.findViewById(R.id.my_rewards_adapter_item_percentage_text);
            holder.isUse = view.findViewById(R.id.is_use_rewards_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final MyRewardsBean item = getItem(i);
        holder.name.setText(item.getCouponVo().getName());
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM,dd");
        // End time is read as seconds and multiplied by 1000 for Date, so "90" becomes 90000 ms; a
        // non-numeric value makes parseLong throw.
        final String end = dateFormat.format(new Date(Long.parseLong(item.getEnd_time()) * 1000));
        holder.time.setText(myContext.getString(R.string.period_of_validity) + " " + end);

        // The used marker shows only when used is exactly "1"; any other value, null included,
        // hides it.
        if ("1".equals(item.getUsed())) {
            holder.isUse.setVisibility(View.VISIBLE);
        } else {
            holder.isUse.setVisibility(View.GONE);
        }

        if ("1".equals(item.getCouponVo().getType())) {
            // Type "1" holds a fraction: 0.85 times 100 rounds to 85 and is shown as the discount
            // text followed by "85%".
            final int value = (int) Math.round(Double.parseDouble(item.getCouponVo().getValue()) * 100);
            holder.description.setText(myContext.getString(R.string.discount) + value + "%");
        } else if ("2".equals(item.getCouponVo().getType())) {
            // Type "2" shows the raw value string followed by the currency character.
            holder.description.setText(item.getCouponVo().getValue() + myContext.getString(R.string.money_char));
        } else if ("3".equals(item.getCouponVo().getType())) {
            // Types "3" and "4" both show the this_free string.
            holder.description.setText(myContext.getString(R.string.this_free));
        } else if ("4".equals(item.getCouponVo().getType())) {
            holder.description.setText(myContext.getString(R.string.this_free));
        }

        return view;
    }

    private class ViewHolder {
        TextView name;
        TextView time;
        TextView description;
        TextView isUse;
    }
}
