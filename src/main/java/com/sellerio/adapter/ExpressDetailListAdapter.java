/*
 * Binds each ExpressRecord in the given list to one row of express_detail_list_item, showing its
 * content and time in list order.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.entity.ExpressRecord;

import java.util.List;

/**
 * Tracking steps of one parcel, newest first: each row shows the step's text and its time. It
 * holds the caller's list, so the caller refills that list and calls notifyDataSetChanged.
 */
public class ExpressDetailListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ExpressRecord> items;

    public ExpressDetailListAdapter(Context context, List<ExpressRecord> items) {
        this.inflater = LayoutInflater.from(context);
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
        // Row ids are positions, so an id names a different record once the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated once and their two text views cached in a ViewHolder tag; recycled
        // rows reuse that tag instead of searching the view tree again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.express_detail_list_item, parent, false);
            holder.record_content = (TextView) convertView.findViewById(R.id.record_content);
            holder.record_time = (TextView) convertView.findViewById(R.id.record_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both fields are reset on every bind because a recycled row still shows the previous
        // record.
        holder.record_content.setText(items.get(position).getContent());
        holder.record_time.setText(items.get(position).getTime());
        return convertView;
    }

    /**
     * Per-row cache of the two text views, stored as the row's tag.
     */
    class ViewHolder {
        TextView record_content, record_time;
    }
}
