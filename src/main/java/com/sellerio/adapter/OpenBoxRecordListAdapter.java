/*
 * Shows box-opening records in a list with sticky headers. Each row has the opener's avatar, name,
 * which box was opened, a role or company line and the time, and rows sharing a creation date sit
 * under a header showing that date. Header text and header id both come from the part of
 * createdTime before the first space, and the row time from the part after it. Every record's
 * createdTime therefore needs a date and a time separated by a space. The list passed in is used
 * directly.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.entity.BoxRecord;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.Constant;
import com.sellerio.util.DateUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class OpenBoxRecordListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    private Context mContext;
    private List<BoxRecord> items;
    /**
     * Indexed by the record's boxIndex, where 1 and 2 select the two box labels.
     */
    private String[] boxArr = {"","上箱", "下箱"};
    public OpenBoxRecordListAdapter(Context context, List<BoxRecord> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.mContext=context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_open_box, parent, false);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_open_name);
            holder.tv_info = (TextView) convertView.findViewById(R.id.tv_open_info);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_open_time);
            holder.tv_box = (TextView) convertView.findViewById(R.id.tv_open_index);
            holder.iv_avatar= (CircleImageView) convertView.findViewById(R.id.iv_open_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A missing photo, either empty or the literal text "null", falls back to the default
        // avatar; setting it explicitly also replaces any image left in a recycled row.
        if (!TextUtils.isEmpty(items.get(position).getHeadPhoto())&&!items.get(position).getHeadPhoto().equals("null")){
            ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + items.get(position).getHeadPhoto(), holder.iv_avatar);
        }else {
            holder.iv_avatar.setImageResource(R.drawable.default_avatar);
        }


        holder.tv_name.setText(items.get(position).getUserName());

        // boxIndex must be 0, 1 or 2 to stay inside boxArr.
        holder.tv_box.setText(boxArr[items.get(position).getBoxIndex()]);
        // User type 1 is labelled by box permission, admin or user; any other type shows company
        // name and job number through the express_info format.
        if (items.get(position).getUserType() == 1) {
            if (items.get(position).getBoxPermission() == Constant.BOX_ADMIN_USER) {
                holder.tv_info.setText("管理员");
            } else if (items.get(position).getBoxPermission()==Constant.BOX_COMMON_USER){
                holder.tv_info.setText("用户");
            }
        } else {
            holder.tv_info.setText(mContext.getString(R.string.express_info , items.get(position).getCompanyName() , items.get(position).getJobNumber()));
        }

        SimpleDateFormat   sdf1   =   new     SimpleDateFormat( "HH:mm", Locale.CHINA);// 设置日期格式


        String[] date_time = items.get(position).getCreatedTime().split(" ");

        // Keeps the first five characters of the time part, so "09:30:15" becomes "09:30".
        holder.tv_time.setText(date_time[1].substring(0,5));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_item_open_box_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_open_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
       // The header shows the text before the first space of the first record in its group.
       String[] date_time = items.get(position).getCreatedTime().split(" ");
        holder.text.setText(date_time[0]);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // records are grouped under headers by the date part of their creation time
        long headerId=0;
        // Rows whose date text parses to the same value get the same id, and that shared id is
        // what groups them under one header.
        String time=items.get(position).getCreatedTime().split(" ")[0];
        try {
             headerId= DateUtils.stringToLong(time,"yyyy-mm-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return headerId;
    }


    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        TextView tv_name;
        TextView tv_info;
        TextView tv_time;
        TextView tv_box;
        CircleImageView iv_avatar;
    }
}
