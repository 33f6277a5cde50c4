/*
 * Adapts a list of users into rows that show avatar, name, phone and a role label for ordinary
 * users or administrators. The list type given at construction and the viewer's permission decide
 * whether a row shows the edit icon, and each row's view holder is cached as the recycled view's
 * tag.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.entity.User;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.Constant;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class UserListAdapter  extends BaseAdapter {
	
	/**来自注册列表*/
	public static final int REGISTER_LIST = 1;
	/**我的购物柜*/
	public static final int MY_SELLERIO = 2;
	
	private LayoutInflater inflater;
	private List<User> items;
	private Context mContext;
	/**
	 * Expected to be REGISTER_LIST or MY_SELLERIO; only MY_SELLERIO can show the edit icon.
	 */
	private int userListType;
	/**
	 * This is the viewer's own permission, compared with Constant.BOX_ADMIN_USER when deciding
	 * whether ordinary users get the edit icon.
	 */
	private int permission;//购物柜权限:0：普通 1：管理员
	
	public UserListAdapter(Context context,List<User> users, int userListType, int permission){
		inflater=LayoutInflater.from(context);
		this.items=users;
		this.mContext = context;
		this.userListType = userListType;
		this.permission = permission;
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
		if(convertView == null){
			holder = new ViewHolder();
			convertView=inflater.inflate(R.layout.list_item_add_user,parent,false);
		
			// get view
			holder.user_avatar = (CircleImageView) convertView.findViewById(R.id.iv_user_avatar);
			holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.userPhone = (TextView) convertView.findViewById(R.id.tv_user_phone);
			holder.userType = (TextView) convertView.findViewById(R.id.tv_user_type);
			holder.iv_user_option = (ImageView) convertView.findViewById(R.id.iv_user_option);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The option icon appears only on ordinary users, only in the MY_SELLERIO list, and only
		// when the viewer's permission is 1. It is set on every path so recycled rows stay
		// correct.
		if(items.get(position).getBoxPermission() == Constant.BOX_COMMON_USER){
			holder.userType.setText("用户");
			if(userListType == MY_SELLERIO){
				if(permission == Constant.BOX_ADMIN_USER){
					holder.iv_user_option.setVisibility(View.VISIBLE);
				}else{
					holder.iv_user_option.setVisibility(View.GONE);
				}
			}else{
				holder.iv_user_option.setVisibility(View.GONE);
			}
		}else if(items.get(position).getBoxPermission() == Constant.BOX_ADMIN_USER){
			holder.userType.setText("管理员");
			holder.iv_user_option.setVisibility(View.GONE);
		}
		// Only a null name gets the unregistered label; an empty name is shown as it is, leaving
		// the field blank.
		if(items.get(position).getUserName() == null){
			holder.userName.setText("未注册");
		}else{
			holder.userName.setText(items.get(position).getUserName());
		}
		holder.userPhone.setText(items.get(position).getPhone());
		//load head
		if(TextUtils.isEmpty(items.get(position).getHeadPhoto()) || items.get(position).getHeadPhoto().equals("0")){
			holder.user_avatar.setImageResource(R.drawable.default_avatar);
		}else{
			ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + items.get(position).getHeadPhoto(), holder.user_avatar);
		}
		return convertView;
	}
	
	class ViewHolder{
		CircleImageView user_avatar;	
		TextView userName;
		TextView userPhone;
		TextView userType;
		/**用户类型在用户列表页面右边的编辑图标*/
		ImageView iv_user_option;
	}
	
}
