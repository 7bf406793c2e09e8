/*
 * Shows each RegionBean in the caller's list as a row with its name and a check image that is
 * visible only when isSelect is true. The list is used by reference, so the caller can change
 * selections and call notifyDataSetChanged to redraw. Rows are reused through a ViewHolder stored
 * in the view's tag.
 */
package com.zenraren.aperider.features.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionBean;

import java.util.List;

public class RegionNameAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<RegionBean> list;

    public RegionNameAdapter(Context context, List<RegionBean> list) {
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RegionBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // the tag avoids repeated findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.region_name_item, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.region_name_text);
            viewHolder.selectImage = (ImageView) convertView.findViewById(R.id.region_select_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RegionBean regionBean = getItem(position);
        viewHolder.name.setText(regionBean.getName());
        // Both branches set visibility because a recycled row may still show the check image from
        // an earlier selected item.
        if (regionBean.isSelect()) {
            viewHolder.selectImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView name;
        ImageView selectImage;
    }
}
