/*
 * Shows each string in the list as one row, using the same list_item_guide layout as
 * GuaranteeListAdapter.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellerio.R;

import java.util.List;

/**
 * The how-to-use entries, one row each with its title.
 */
public class GuideListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * This is the caller's list, read directly, so changes to it show only after
     * notifyDataSetChanged.
     */
    private List<String> items;

    public GuideListAdapter(Context context, List<String> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_guide, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_guide_name);
        // The string itself is the row text, and it overwrites whatever a recycled row showed.
        name.setText(items.get(position));
        return convertView;
    }
}
