/*
 * Binds a list of Receive records to rows of list_item_receive_record for a ListView. getView
 * reuses row views through a ViewHolder kept in each row's tag. It then fills the arrival and
 * pickup times, the receiver name, a pickup-state label coloured by state, and an avatar that
 * ImageLoader fetches from VolleyUtil.imgURL plus the record's photo path. The list passed to the
 * constructor is held by reference, so later changes to it appear once the adapter is notified.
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
import com.sellerio.entity.Receive;
import com.sellerio.request.VolleyUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ReceiveRecordListAdapter extends BaseAdapter {

    private LayoutInflater inflater; // 视图容器
    private List<Receive> items;// 列表数据
    private Context mContext;
    /**
     * Labels indexed directly by getIsFetch(), with index UN_PICK (0) and PICKED (1), so the fetch
     * flag must be 0 or 1.
     */
    private String[] stateArr = new String[]{"未取走", "已取走"};

    public static final int UN_PICK = 0;
    public static final int PICKED = 1;

    public ReceiveRecordListAdapter(Context context, List<Receive> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.mContext = context;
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
        // The row position doubles as the id, so ids do not follow a record when the list is
        // reordered.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when the ListView has none to recycle. Its child views are looked
        // up once and kept in the tag, so later rebinds skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_receive_record, parent, false);
            viewHolder.tv_arrive_time = (TextView) convertView.findViewById(R.id.tv_arrive_time);
            viewHolder.tv_record_status = (TextView) convertView.findViewById(R.id.tv_record_status);
            viewHolder.tv_pick_time = (TextView) convertView.findViewById(R.id.tv_pick_time);
            viewHolder.tv_receiver_name = (TextView) convertView.findViewById(R.id.tv_receiver_name);
            viewHolder.iv_pick_avatar = (CircleImageView) convertView.findViewById(R.id.iv_pick_avatar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Times are shown with their last five characters cut off: a 21-character value becomes
        // substring(0, 16) and keeps its first 16. A null or empty value gets placeholder text
        // instead.
        if (!TextUtils.isEmpty(items.get(position).getArriveTime())) {
            int arriveTimeLen = items.get(position).getArriveTime().length();
            viewHolder.tv_arrive_time.setText(items.get(position).getArriveTime().substring(0, arriveTimeLen-5));
        } else {
            viewHolder.tv_arrive_time.setText("暂无到达时间信息");
        }

        if (!TextUtils.isEmpty(items.get(position).getFetchTime())) {
            int fetchTimeLen = items.get(position).getFetchTime().length();
            viewHolder.tv_pick_time.setText(items.get(position).getFetchTime().substring(0, fetchTimeLen-5));
        } else {
            viewHolder.tv_pick_time.setText("暂无取件时间信息");
        }
        viewHolder.tv_receiver_name.setText(items.get(position).getUserName());
        // The fetch flag both picks the label here and picks the colour below.
        viewHolder.tv_record_status.setText(stateArr[items.get(position).getIsFetch()]);
        // Red is used only for UN_PICK; any other flag value is shown in green.
        if (items.get(position).getIsFetch() == UN_PICK) {
            viewHolder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.red_300));
        } else {
            viewHolder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.green_500));
        }
        // A photo path that is empty or the literal text "null" gets the default avatar. Otherwise
        // the path is appended to VolleyUtil.imgURL to form the load URL. Setting the default also
        // replaces an avatar left over from a recycled row.
        if(!TextUtils.isEmpty(items.get(position).getHeadPhoto()) && !items.get(position).getHeadPhoto().equals("null")) {
            ImageLoader.getInstance().displayImage(VolleyUtil.imgURL+items.get(position).getHeadPhoto(), viewHolder.iv_pick_avatar);
        } else {
            viewHolder.iv_pick_avatar.setImageResource(R.drawable.default_avatar);
        }
        return convertView;
    }

    /**
     * Caches the row's child views so each rebind only sets their contents.
     */
    class ViewHolder {
        TextView tv_arrive_time;
        TextView tv_pick_time;
        TextView tv_record_status;
        CircleImageView iv_pick_avatar;
        TextView tv_receiver_name;
    }
}
