/*
 * Adapts a list of send records into rows that show the created time, a state label, the receiver
 * and address, and, for states other than 0 and 4, the courier's name, company, job number and
 * avatar. The record's integer state picks the label from stateArr, decides which of the two row
 * buttons appear, and sets the right-hand button's text. Each bind attaches new click listeners
 * that capture the row position and state. The cancel and delete paths confirm in a dialog, show a
 * loading fragment, then post to the server through cancleOrDeleteOrder, whose callbacks dismiss
 * that fragment and notify the optional ListRefresh.
 */
package com.sellerio.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.sellerio.R;
import com.sellerio.activity.ExpressDetailActivity;
import com.sellerio.activity.FillInOrderActivity;
import com.sellerio.activity.PayOrderActivity;
import com.sellerio.entity.Record;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendRecordListAdapter extends BaseAdapter {
	/**调用这个接口通知刷新寄件记录列表*/
	public interface ListRefresh {
		/**刷新列表*/
		void onRefreshList();
	}
	
	private LayoutInflater inflater;
	private List<Record> items;
	private Context mContext;
	/**
	 * Shared by the confirm handlers and the request callbacks: it is assigned just before each
	 * request is sent, and onSuccess, onError and onFailure dismiss whatever fragment it holds at
	 * that moment, so it must be set before the request goes out.
	 */
	private LoadingDialogFragment mLoadingDialogFragment;
	
	/**
	 * Indexed directly by Record.getState(), so state 0 maps to the first label and state 5 shows
	 * an empty label.
	 */
	private  String[] stateArr = {
		"待接单", //0
		"待取件", //1
		"待支付", //2
		"已发出", //3
		"已取消", //4
		""         //5
	};
	
	/**
	 * The list is kept by reference, so a successful delete removes the record from the caller's
	 * own list.
	 */
	public SendRecordListAdapter(Context context,List<Record> items){
		inflater=LayoutInflater.from(context);
		this.items=items;
		mContext = context;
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
		// Ids are positions, so a record's id shifts when a row above it is deleted.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are inflated and looked up only when no recycled view is offered; the holder
		// is stored as the view's tag and fetched back from it on reuse.
		if(convertView == null){
			holder = new ViewHolder();
			convertView=inflater.inflate(R.layout.list_item_send_record,parent,false);
		
			// get view
			holder.tv_record_time = (TextView) convertView.findViewById(R.id.tv_record_time);
			holder.tv_record_status = (TextView) convertView.findViewById(R.id.tv_record_status);
			holder.tv_receive_name = (TextView) convertView.findViewById(R.id.tv_receive_name);
			holder.tv_receive_address = (TextView) convertView.findViewById(R.id.tv_receive_address);
			holder.tv_express_name = (TextView) convertView.findViewById(R.id.tv_express_name);
			holder.tv_express_info = (TextView) convertView.findViewById(R.id.tv_express_info);
			holder.tv_cancel_order = (TextView) convertView.findViewById(R.id.tv_cancel_order);
			holder.tv_modify_order = (TextView) convertView.findViewById(R.id.tv_modify_order);
			holder.rl_express_layout = (RelativeLayout) convertView.findViewById(R.id.rl_express_layout);
			holder.iv_express_avatar = (CircleImageView) convertView.findViewById(R.id.iv_express_avatar);
			holder.rl_order_layout = (RelativeLayout) convertView.findViewById(R.id.rl_order_layout);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(!TextUtils.isEmpty(items.get(position).getCreatedTime())){
			// Keeps the first 16 characters of the created time, so any non-empty value must be at
			// least 16 characters long.
			String record_time = items.get(position).getCreatedTime().substring(0,16);
			holder.tv_record_time.setText(record_time);
		} else {
			holder.tv_record_time.setText("暂无时间信息");
		}
		
		// Uses the state as an index into stateArr, so states 0 to 5 are the ones with labels.
		holder.tv_record_status.setText(stateArr[items.get(position).getState()]);
		// Every case sets the visibility of both buttons because convertView is recycled. A case
		// that skipped this would keep the buttons of whatever row last used the view, so any
		// other state (5) takes state 1's: no buttons.
		switch(items.get(position).getState()){
			case 0:
				holder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.red_300));
				holder.tv_cancel_order.setVisibility(View.VISIBLE);
				holder.tv_modify_order.setVisibility(View.VISIBLE);
				holder.tv_modify_order.setText(R.string.modify_order);
				break;
			case 1:
			default:
				holder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.red_300));
				holder.tv_cancel_order.setVisibility(View.GONE);
				holder.tv_modify_order.setVisibility(View.GONE);
				break;
			case 2:
				holder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.red_300));
				holder.tv_cancel_order.setVisibility(View.GONE);
				holder.tv_modify_order.setVisibility(View.VISIBLE);
				holder.tv_modify_order.setText(R.string.pay_order);
				break;
			case 3:
				holder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.red_300));
				holder.tv_cancel_order.setVisibility(View.GONE);
				holder.tv_modify_order.setVisibility(View.VISIBLE);
				holder.tv_modify_order.setText(R.string.check_express);
				break;
			case 4:
				holder.tv_record_status.setTextColor(mContext.getResources().getColor(R.color.green_500));
				holder.tv_cancel_order.setVisibility(View.GONE);
				holder.tv_modify_order.setVisibility(View.VISIBLE);
				holder.tv_modify_order.setText(R.string.delete_order);
				break;
		}
		
		if(!TextUtils.isEmpty(items.get(position).getReceiverPhone())){
			holder.tv_receive_name.setText(mContext.getString(R.string.receive_person,items.get(position).getReceiverName()));
		} else {
			holder.tv_receive_name.setText(mContext.getString(R.string.receive_person,"暂时无法获取收件人姓名"));
		}
		
		// Only the first two lines are joined, with no separator. For example, "A\nB\nC" shows
		// "AB", and "A\n" shows "A".
		if(items.get(position).getAddress().contains("\n")){
			String[] addrs = items.get(position).getAddress().split("\n", -1);
			holder.tv_receive_address.setText(addrs[0]+addrs[1]);
		}else{
			holder.tv_receive_address.setText(items.get(position).getAddress());
		}
		holder.tv_express_name.setText(items.get(position).getCourierName());
		holder.tv_express_info.setText(mContext.getString(R.string.express_info,items.get(position).getCompanyName(),items.get(position).getJobNumber()));
		// Falls back to the default avatar when the photo path is empty or is the literal text
		// null; otherwise the path is appended to VolleyUtil.imgURL to form the image URL.
		if(TextUtils.isEmpty(items.get(position).getHeadPhoto()) || items.get(position).getHeadPhoto().equals("null")){
			holder.iv_express_avatar.setImageResource(R.drawable.default_avatar);
		}else{
			ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + items.get(position).getHeadPhoto(), holder.iv_express_avatar);
		}
		// Courier details are hidden for state 0 and state 4 and shown for every other state.
		if(items.get(position).getState()!=0 && items.get(position).getState()!=4){
			holder.rl_express_layout.setVisibility(View.VISIBLE);
		}else{
			holder.rl_express_layout.setVisibility(View.GONE);
		}
		// New listeners are made on every bind, so a recycled view's buttons act on the current
		// position and on the state the record had when it was bound.
		holder.tv_cancel_order.setOnClickListener(new CancelOrder(position));
		holder.tv_modify_order.setOnClickListener(new ClickButton(position,items.get(position).getState()));
		return convertView;
	}
	
	/**
	 * Confirms cancellation of the record at pos. Because of setCancelable(false), the back key
	 * does not close the dialog, so it stays open until one of its two buttons is pressed.
	 */
	protected class CancelOrder implements View.OnClickListener {
		
		private int pos;
		public CancelOrder(int postion){
			this.pos = postion;
		}
		
		@Override
		public void onClick(View v) {
			Dialog alertDialog=new AlertDialog.Builder(mContext).setTitle("确定取消该订单？").setIcon(R.drawable.ic_launcher)
						.setNegativeButton("否", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLoadingDialogFragment=new LoadingDialogFragment();
						// Casts the context to Activity, so the adapter must be built with an
						// Activity context for this path to work.
						mLoadingDialogFragment.show(((Activity)mContext).getFragmentManager(), "LoadingDialogFragment");
						// This exact text makes cancleOrDeleteOrder choose the cancel endpoint.
						cancleOrDeleteOrder("取消订单",pos);
					}
				}).setCancelable(false).create();
			alertDialog.show();
		}
	}
	
	/**接口引用*/
	private ListRefresh mListRefresh;
	
	/**
	 * Routes the right-hand button by the state captured at bind time. States 0 and 1 open the
	 * order form in edit mode, filled in from the record. State 2 opens payment, 3 opens express
	 * tracking, 4 asks to confirm deletion, and any other value opens an empty order form.
	 */
	protected class ClickButton implements View.OnClickListener {
		
		private int status;
		private int pos;
		/**
		 * 
		 * @param status 订单状态:0:待接单;1:待取件;2:待支付;3:已发出;4:已取消;
		 */
		public ClickButton(int position,int status){
			this.pos = position;
			this.status = status;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			switch(status){
				case 0:
					intent = new Intent(mContext,FillInOrderActivity.class);
					intent.putExtra("order_type", "edit");
					intent.putExtra("expressId", items.get(pos).getExpressId());
					intent.putExtra("receive_name", items.get(pos).getReceiverName());
					intent.putExtra("receive_phone", items.get(pos).getReceiverPhone());
					intent.putExtra("receive_address", items.get(pos).getAddress());
					intent.putExtra("goods", items.get(pos).getDepositum());
					intent.putExtra("remark", items.get(pos).getDescription());
					// FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on top
					// of the task instead of starting another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
					break;
				case 1:
					intent = new Intent(mContext,FillInOrderActivity.class);
					intent.putExtra("order_type", "edit");
					intent.putExtra("expressId", items.get(pos).getExpressId());
					intent.putExtra("receive_name", items.get(pos).getReceiverName());
					intent.putExtra("receive_phone", items.get(pos).getReceiverPhone());
					intent.putExtra("receive_address", items.get(pos).getAddress());
					intent.putExtra("goods", items.get(pos).getDepositum());
					intent.putExtra("remark", items.get(pos).getDescription());
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
					break;
				case 2:
					intent = new Intent(mContext,PayOrderActivity.class);
					intent.putExtra("expressId", items.get(pos).getExpressId());
					// String.valueOf turns the fare into text, so the payment screen receives it
					// as a String extra.
					intent.putExtra("fare", String.valueOf(items.get(pos).getFare()));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
					break;
				case 3:
					intent = new Intent(mContext,ExpressDetailActivity.class);
					intent.putExtra("trackNumber", items.get(pos).getTrackNumber());
					intent.putExtra("abbreviation", items.get(pos).getAbbreviation());
					intent.putExtra("logo", items.get(pos).getLogo());
					intent.putExtra("company", items.get(pos).getCompanyName());
					intent.putExtra("contact1", items.get(pos).getContact1());
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
					break;	
				case 4:
					Dialog alertDialog=new AlertDialog.Builder(mContext).setTitle("确定删除该订单？").setIcon(R.drawable.ic_launcher)
							.setNegativeButton("否", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mLoadingDialogFragment=new LoadingDialogFragment();
									mLoadingDialogFragment.show(((Activity)mContext).getFragmentManager(), "LoadingDialogFragment");
									// This exact text makes cancleOrDeleteOrder use the delete
									// endpoint and, on success, also remove the row from the local
									// list.
									cancleOrDeleteOrder("删除订单",pos);
								}
							}).setCancelable(false).create();
						alertDialog.show();
					break;
				
				default:
					intent = new Intent(mContext,FillInOrderActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
			}
		}		
	}
	
	/**
	 * Posts a cancel or delete for the record at pos, sending the stored user phone and token. The
	 * endpoint is chosen by comparing btn_text with the two exact labels the dialogs pass. On
	 * success, a delete removes the row at once, while a cancel leaves the list as it is and
	 * relies on the ListRefresh callback to reload it.
	 */
	private void cancleOrDeleteOrder(final String btn_text,final int pos){
		// Read when the request is built, so the request carries the id of the record that was at
		// pos when the user confirmed.
		final String expressId = items.get(pos).getExpressId();
		Map<String,String> params = new HashMap<String,String>();
		String additionURL = null;
		if(btn_text.equals("取消订单")){
			additionURL = "/homebox/box/cancleOrder.app";
		}else if(btn_text.equals("删除订单")){
			additionURL = "/homebox/box/deleteOrder.app";
		}
		params.put("phone", IOUtil.getInstance(mContext).getUser());
		params.put("token", IOUtil.getInstance(mContext).getToken());
		params.put("expressId", expressId);
		SelleRioRequest cancleOrDeleteOrderReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL+additionURL, params, new SelleRioRequest.SelleRioListener() {
			
			@Override
			public void onSuccess(Object data) {
				mLoadingDialogFragment.dismiss();
				// The listener is optional; nothing is reloaded if setListRefresh was never called
				// or was given null.
				if(mListRefresh!=null)
					mListRefresh.onRefreshList();
				Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
				if(btn_text.equals("删除订单")){
					// Removes by the position captured at bind time, then tells the list view to
					// redraw from the changed data.
					items.remove(pos);
					notifyDataSetChanged();
				}
			}
			
			@Override
			public void onError(String message) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String message) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				// An invalid-token failure is recognised by comparing the message with the
				// token_invalid string resource, and is then handed to App.tokenFailed.
				if(message.equals(mContext.getString(R.string.token_invalid))){
					App.tokenFailed(mContext);
				}
			}
		});
		// Tagging the request with the adapter lets Volley's RequestQueue.cancelAll(tag) drop any
		// pending requests that came from it.
		cancleOrDeleteOrderReq.setTag(this);
		VolleyUtil.getRequestQueue().add(cancleOrDeleteOrderReq);
	}
	
	/**
	 * Registers the callback run after each successful cancel or delete; passing null clears it.
	 */
	public void setListRefresh(ListRefresh refresh){
		this.mListRefresh = refresh;
	}
	
	/**
	 * Caches each row's child views so getView skips findViewById for recycled rows.
	 */
	class ViewHolder{
		TextView tv_record_time;
		TextView tv_record_status;
		TextView tv_receive_name;
		TextView tv_receive_address;
		TextView tv_express_name;
		TextView tv_express_info;
		TextView tv_cancel_order;
		TextView tv_modify_order;
		RelativeLayout rl_express_layout;
		CircleImageView iv_express_avatar;
		RelativeLayout rl_order_layout;
	}
}
