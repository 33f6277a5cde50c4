/*
 * Binds a list of past recipients to rows showing name, phone and full address, each with delete
 * and edit buttons whose visibility comes from flags on the item. Delete asks for confirmation and
 * shows a loading dialog, then posts the consignee id with the stored phone and token. The item is
 * removed from the list and the rows refreshed only when the server reports success. Edit copies
 * the row's fields into an intent for the receive-info screen in edit mode. The list passed in is
 * used directly, so removals made here are seen by the caller, and the context must be an Activity
 * because the loading dialog is shown through its fragment manager.
 */
package com.sellerio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.sellerio.R;
import com.sellerio.activity.FillInReceiveInfoActivity;
import com.sellerio.entity.Consignee;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeRecipientListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mContext;
    private List<Consignee> items;
    /**
     * A new dialog replaces this one on each confirmed delete; the request callbacks dismiss
     * whichever dialog this field holds when they run.
     */
    private LoadingDialogFragment mLoadingDialogFragment;

    public BeforeRecipientListAdapter(Context context, List<Consignee> items) {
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
        // Rows are recycled: a new view's widgets are looked up once and kept in a ViewHolder tag,
        // and a reused view gets them back from that tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.before_receiption_item, parent, false);
            holder.receiption_name = (TextView) convertView.findViewById(R.id.receiption_name);
            holder.receiption_phone = (TextView) convertView.findViewById(R.id.receiption_phone);
            holder.receiption_address = (TextView) convertView.findViewById(R.id.receiption_address);
            holder.delete_btn = (Button) convertView.findViewById(R.id.delete_btn);
            holder.bianji_btn = (Button) convertView.findViewById(R.id.bianji_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.receiption_name.setText(items.get(position).getReceiverName());
        holder.receiption_phone.setText(items.get(position).getReceiverPhone());
        // The four address parts are joined with no separator; province "P", city "C", district
        // "D" and detail "12 Road" give "PCD12 Road".
        holder.receiption_address.setText(items.get(position).getProvince() + items.get(position).getCity() + items.get(position).getDistrict() + items.get(position).getDetail());

        // Visibility is set in both branches because a recycled row may still show the button
        // state of the item it held before.
        if (items.get(position).isShowDeleteBtn()) {
            holder.delete_btn.setVisibility(View.VISIBLE);
        } else {
            holder.delete_btn.setVisibility(View.GONE);
        }

        if (items.get(position).isShowEditBtn()) {
            holder.bianji_btn.setVisibility(View.VISIBLE);
        } else {
            holder.bianji_btn.setVisibility(View.GONE);
        }


        // New listeners are attached on every bind so a recycled row's buttons act on its current
        // position, not the one it was first built for.
        holder.delete_btn.setOnClickListener(new ClickDeleteReceiption(position));
        holder.bianji_btn.setOnClickListener(new ClickEditReceiption(position));


        return convertView;
    }

    class ViewHolder {
        TextView receiption_name, receiption_phone, receiption_address;
        Button delete_btn, bianji_btn;
    }

    protected class ClickDeleteReceiption implements View.OnClickListener {
        /**
         * Position captured at bind time and used when the confirmation is accepted.
         */
        private int position;

        public ClickDeleteReceiption(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(mContext)
                    .setMessage("确定要删除该过往收件人吗？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        // Cancelling only closes the dialog, and nothing is sent.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mLoadingDialogFragment = new LoadingDialogFragment();
                            // The cast needs an Activity context. The dialog stays up until one of
                            // the request callbacks dismisses it.
                            mLoadingDialogFragment.show(((Activity) mContext)
                                    .getFragmentManager(), "LoadingDialogFragment");
                            deleteReceiption(position);
                        }
                    }).show();

        }

    }

    private void deleteReceiption(final int position) {
        // The row's recipient itself is removed on success: the list may have changed meanwhile.
        final Consignee consignee = items.get(position);
        Map<String, String> params = new HashMap<>();
        params.put("phone", IOUtil.getInstance(mContext).getUser());
        params.put("token", IOUtil.getInstance(mContext).getToken());
        // The consignee id is sent as decimal text.
        params.put("consigneeId", String.valueOf(items.get(position).getConsigneeId()));

        SelleRioRequest deleteReceiptionReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/deleteConsignee.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // All three callbacks dismiss the dialog first, so it never stays up after a
                // response.
                mLoadingDialogFragment.dismiss();
                items.remove(consignee);
                notifyDataSetChanged();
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
                // An invalid token is detected by comparing the message text with the
                // token_invalid resource, and App.tokenFailed then handles the expired session.
                if (message.equals(mContext.getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(mContext);
                }
            }
        });
        // The adapter itself is the request's tag, so passing this adapter to the queue's
        // cancelAll would cancel its pending deletes.
        deleteReceiptionReq.setTag(this);
        VolleyUtil.getRequestQueue().add(deleteReceiptionReq);


    }

    protected class ClickEditReceiption implements View.OnClickListener {
        /**
         * Values are copied from the item when the row is bound, so a click sends them as they
         * were at that bind.
         */
        private String receive_name, receive_phone, province, city, district, street,consignee_id;

        public ClickEditReceiption(int pos) {
            this.receive_name = items.get(pos).getReceiverName();
            this.receive_phone = items.get(pos).getReceiverPhone();
            this.province = items.get(pos).getProvince();
            this.city = items.get(pos).getCity();
            this.district = items.get(pos).getDistrict();
            this.street = items.get(pos).getDetail();
            this.consignee_id = String.valueOf(items.get(pos).getConsigneeId());
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, FillInReceiveInfoActivity.class);
            intent.putExtra("type", "edit");
            intent.putExtra("receive_name", receive_name);
            intent.putExtra("receive_phone", receive_phone);
            intent.putExtra("province", province);
            intent.putExtra("city", city);
            intent.putExtra("district", district);
            intent.putExtra("street", street);
            intent.putExtra("consignee_id",consignee_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The edit screen is started without a result, so nothing here refreshes the list when
            // it returns.
            mContext.startActivity(intent);
        }
    }
}
