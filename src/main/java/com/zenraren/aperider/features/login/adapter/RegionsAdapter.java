/*
 * Shows each RegionsBean as a row with its English name and its phone code prefixed by "+". Rows
 * are reused through a ViewHolder kept in the view's tag, and the list passed in is read directly
 * on every call.
 */
package com.zenraren.aperider.features.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionsBean;

import java.util.List;

public class RegionsAdapter extends BaseAdapter {

    private Context myContext;
    private LayoutInflater inflater;
    private List<RegionsBean> list;

    public RegionsAdapter(Context context, List<RegionsBean> regionList) {
        this.myContext = context;
        this.list = regionList;
        this.inflater = LayoutInflater.from(this.myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RegionsBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, not a value taken from the bean.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflates and caches the two text views only for a new row; a recycled row reuses its
        // holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.regions_adapter, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.regions_name);
            viewHolder.value = (TextView) convertView.findViewById(R.id.regions_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RegionsBean regionsBean = getItem(position);
        viewHolder.name.setText(regionsBean.getEnglish_name());
        // String concatenation adds the plus sign, so a phone code of 44 is shown as "+44".
        viewHolder.value.setText("+" + regionsBean.getPhone_code());

        return convertView;
    }

    private class ViewHolder {
        TextView name;
        TextView value;
    }
}
