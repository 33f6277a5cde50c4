/*
 * Binds courier companies to rows showing the company name, the first-weight and additional-weight
 * prices, and a logo. The logo is loaded asynchronously from the image base URL with the company's
 * logo path appended. Selection is not tracked here: each row shows its selection frame according
 * to the item's own itemSelected flag. To move the highlight, a caller changes that flag on the
 * items and calls notifyDataSetChanged. The list passed in is used directly.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.entity.Company;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ExpressListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mContext;
    private List<Company> items;

    public ExpressListAdapter(Context context, List<Company> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        mContext = context;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row's views are found once and cached in a ViewHolder tag, and recycled rows take
        // them back from that tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.express_list_item, parent, false);
            holder.company_name = (TextView) convertView.findViewById(R.id.company_name);
            holder.first_weight = (TextView) convertView.findViewById(R.id.first_weight);
            holder.additional_weight = (TextView) convertView.findViewById(R.id.additional_weight);
            holder.company_icon = (RoundImageView) convertView.findViewById(R.id.company_icon);
            holder.select_express_frame = (LinearLayout) convertView.findViewById(R.id.select_express_frame);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.company_name.setText(items.get(position).getCompanyName());
        // Prices are turned into text with String.valueOf and filled into their resource format
        // strings.
        holder.first_weight.setText(mContext.getString(R.string.first_weight_info , String.valueOf(items.get(position).getFirstWeightPrice())));
        holder.additional_weight.setText(mContext.getString(R.string.additional_weight_info , String.valueOf(items.get(position).getLeftWeightPrice())));
        // Requested on every bind, so a recycled row is pointed at its current company's logo.
        ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + items.get(position).getLogo(), holder.company_icon);

        // Both branches set visibility because a recycled row may carry the frame state of its
        // previous item.
        if (items.get(position).isItemSelected()) {
            holder.select_express_frame.setVisibility(View.VISIBLE);
        } else {
            holder.select_express_frame.setVisibility(View.GONE);
        }


        return convertView;
    }

    class ViewHolder {
        RoundImageView company_icon;
        TextView company_name;
        TextView first_weight;
        TextView additional_weight;
        LinearLayout select_express_frame;
    }

}
