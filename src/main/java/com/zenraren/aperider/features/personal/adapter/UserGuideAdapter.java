/*
 * Shows a fixed array of guide strings as rows, one text row per element. The array supplies both
 * the row count and each row's text.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;

public class UserGuideAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] data;

    public UserGuideAdapter(Context context, String[] data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        // The array must be non-null; its length is the row count.
        return data.length;
    }

    @Override
    public String getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_user_guide, null);
            holder.text = convertView.findViewById(R.id.user_guide_text);
            // The holder is stored in the tag so a recycled row reuses its TextView lookup.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text is set on every call, so a recycled row always shows the string for its new
        // position.
        holder.text.setText(getItem(position));
        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }
}
