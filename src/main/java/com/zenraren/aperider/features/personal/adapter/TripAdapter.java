/*
 * Lists the user's trips. Each row shows pay status, a date line with the fare, the bike number,
 * and the ride's duration, distance and calories read from the trip's bike-use record. setList can
 * replace the list. getView takes the row's bean by position, sets the divider by whether the row
 * is last, then formats each field.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.bean.MyTripBean;
import com.zenraren.aperider.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TripAdapter extends BaseAdapter {
    private Context myContext;
    private List<MyTripBean> list;
    private LayoutInflater inflater;

    /**
     * Only swaps the reference; the caller must notify the adapter so the widget redraws with the
     * new size.
     */
    public void setList(List<MyTripBean> list) {
        this.list = list;
    }

    public TripAdapter(Context myContext, List<MyTripBean> list) {
        this.myContext = myContext;
        this.list = list;
        inflater = LayoutInflater.from(this.myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyTripBean getItem(int i) {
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
            // A new row builds its holder once and stores it in the tag for reuse.
            view = inflater.inflate(R.layout.adapter_trip_item, null);
            holder.tripDateInfo = view.findViewById(R.id.trip_date_info);
            holder.tripPayState = view.findViewById(R.id.pay_state_text);
            holder.tripNumber = view.findViewById(R.id.trip_bike_number);
            holder.tripDuration = view.findViewById(R.id.trip_duration_values);
            holder.tripDistance = view.findViewById(R.id.trip_distance_values);
            holder.tripEnergy = view.findViewById(R.id.trip_energy_values);
            holder.line = view.findViewById(R.id.trip_item_line);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // no divider below the last item
        if (i == list.size() - 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

        final MyTripBean item = getItem(i);
        final String status = item.getStatus();
        // Status "0" shows the unpaid text in the main color; "1" shows the completed text in
        // gray.
        if ("0".equals(status)) {
            holder.tripPayState.setText(myContext.getResources().getString(R.string.no_pay));
            holder.tripPayState.setTextColor(ContextCompat.getColor(myContext, R.color.main_colors));
        } else if ("1".equals(status)) {
            holder.tripPayState.setText(myContext.getResources().getString(R.string.already_complete));
            holder.tripPayState.setTextColor(ContextCompat.getColor(myContext, R.color.add_card_gray));
        }

        final String date = CommonUtils.dateToStamp(item.getDate());
        // hh is the 12-hour hour, so the AM or PM marker is added after it.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy-hh:mm");
        final String time = format.format(new Date(Long.parseLong(date)));

        // The date line reads time, space, uppercase marker, hyphen, then the amount and the
        // currency character; getAmOrPm returning 0 picks the am string and any other value the pm
        // string.
        if (CommonUtils.getAmOrPm(Long.parseLong(date)) == 0) {
            holder.tripDateInfo.setText(time + " " + myContext.getString(R.string.am).toUpperCase() + "-" + item.getAmount() + myContext.getString(R.string.money_char));
        } else {
            holder.tripDateInfo.setText(time + " " + myContext.getString(R.string.pm).toUpperCase() + "-" + item.getAmount() + myContext.getString(R.string.money_char));
        }

        holder.tripNumber.setText(item.getBikeUseVo().getNumber());
        holder.tripDuration.setText(item.getBikeUseVo().getDuration() + myContext.getResources().getString(R.string.trip_min));
        // Distance is parsed and divided by 1000 before rounding to one place: "2500" becomes 2.5,
        // shown with the km string.
        final double distances = Double.parseDouble(item.getBikeUseVo().getDistance()) / 1000;
        holder.tripDistance.setText(CommonUtils.DoubleRetainOne(distances) + myContext.getResources().getString(R.string.trip_km));
        // Calories are only parsed and rounded, with no scaling.
        final double calorie = Double.parseDouble(item.getBikeUseVo().getCalorie());
        holder.tripEnergy.setText(CommonUtils.DoubleRetainOne(calorie) + myContext.getResources().getString(R.string.trip_kca));

        return view;
    }

    private class ViewHolder {
        TextView tripDateInfo;
        TextView tripPayState;
        TextView tripNumber;
        TextView tripDuration;
        TextView tripDistance;
        TextView tripEnergy;
        View line;
    }
}
