/*
 * Lists a fixed set of eight string resources as rows of a ListView-style widget, one inflated row
 * per id. The id array alone drives the row count, the text returned by getItem and the text drawn
 * in getView, so swapping it through setItemNameIds changes all three together; callers still have
 * to notify the list themselves.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenraren.aperider.R;

public class AccountAdapter extends BaseAdapter {
    private Resources resources;
    private LayoutInflater inflater;
    /**
     * Order here is display order: position n shows itemNameIds[n].
     */
    private int[] itemNameIds = new int[]{
            R.string.account_item1,
            R.string.account_item2,
            R.string.account_item3,
            R.string.account_item4,
            R.string.account_item5,
            R.string.account_item6,
            R.string.account_item7,
            R.string.account_item8
    };

    public AccountAdapter(Context context) {
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
    }

    public int[] getItemNameIds() {
        return itemNameIds;
    }

    public void setItemNameIds(int[] itemNameIds) {
        this.itemNameIds = itemNameIds;
    }

    @Override
    public int getCount() {
        return itemNameIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resolved text, not the id, so getItem(0) is the string for account_item1.
        return resources.getString(itemNameIds[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_set_item, parent, false);
            textView = convertView.findViewById(R.id.item_name);
            // The tag caches the TextView so a recycled row skips findViewById.
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }
        // setText with a resource id resolves the string itself, so no lookup through resources is
        // needed here.
        textView.setText(itemNameIds[position]);
        return convertView;
    }
}
