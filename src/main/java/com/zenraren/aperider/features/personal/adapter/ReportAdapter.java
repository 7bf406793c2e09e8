/*
 * Shows a list of submitted reports. Each row gives the bike number, the report date, the report
 * type's title and a status text. Every labelled field is built as label, then the blank string,
 * then the value, and the four known type codes map to four title resources.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.bean.ReportBean;
import com.zenraren.aperider.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportAdapter extends BaseAdapter {
    private Context myContext;
    private List<ReportBean> list;
    private LayoutInflater inflater;

    public ReportAdapter(Context myContext, List<ReportBean> list) {
        this.myContext = myContext;
        this.list = list;
        inflater = LayoutInflater.from(this.myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ReportBean getItem(int i) {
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
            view = inflater.inflate(R.layout.report_adapter_item, null);
            holder.number = view.findViewById(R.id.report_number);
            holder.time = view.findViewById(R.id.report_time);
            holder.reportType = view.findViewById(R.id.report_type_text);
            holder.progressDescription = view.findViewById(R.id.audit_progress_text);
            view.setTag(holder);
        } else {
            // Reuses the holder stored in the tag when this row was first inflated.
            holder = (ViewHolder) view.getTag();
        }

        final ReportBean item = getItem(i);
        // Label and value are joined through the blank string resource rather than a literal
        // space.
        holder.number.setText(myContext.getString(R.string.report_bike_number_text) + myContext.getString(R.string.blank) + item.getBnumber());

        // The converted value is parsed as a long and taken by Date as epoch milliseconds, so it
        // must be a numeric string or parseLong throws.
        final String millis = CommonUtils.dateToStamp(item.getDate());

        // Only month, day and year are shown; the time of day is dropped.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        final String time = format.format(new Date(Long.parseLong(millis)));
        holder.time.setText(myContext.getString(R.string.report_time_text) + myContext.getString(R.string.blank) + time);

        final String type = item.getType();
        // Starts empty, so a type outside "1" to "4" leaves just the label and the blank after it.
        String typeName = "";
        if ("1".equals(type)) {
            typeName = myContext.getString(R.string.submit_one_title);
        } else if ("2".equals(type)) {
            typeName = myContext.getString(R.string.submit_two_title);
        } else if ("3".equals(type)) {
            typeName = myContext.getString(R.string.submit_three_title);
        } else if ("4".equals(type)) {
            typeName = myContext.getString(R.string.submit_four_title);
        }

        holder.reportType.setText(myContext.getString(R.string.report_type_text) + myContext.getString(R.string.blank) + typeName);
        // The status text comes straight from the bean with no lookup.
        holder.progressDescription.setText(item.getStatusStr());
        return view;
    }

    private class ViewHolder {
        TextView number;
        TextView time;
        TextView progressDescription;
        TextView reportType;
    }
}
