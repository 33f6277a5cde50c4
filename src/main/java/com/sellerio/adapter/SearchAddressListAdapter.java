/*
 * Shows AMap PoiItem search results, one row per place: the place title above an address built
 * from its city name, ad name and snippet.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.sellerio.R;

import java.util.List;

/**
 * 地址搜索结果列表：地点名称和所在地址
 */
public class SearchAddressListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PoiItem> items;

    public SearchAddressListAdapter(Context context, List<PoiItem> items) {
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept by reference, so new results appear after the caller refills
        // it and calls notifyDataSetChanged.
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
        ViewHolder holder;
        // ViewHolder caches the two text views in the row tag on first inflation; recycled rows
        // read them back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_search_address, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_address_title);
            holder.address = (TextView) convertView.findViewById(R.id.tv_address_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PoiItem poiItem = items.get(position);
        holder.title.setText(poiItem.getTitle());
        // The three parts are joined with no separator; for example, city "A", ad name "B" and
        // snippet "C" give "ABC".
        holder.address.setText(poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet());
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView address;
    }
}
