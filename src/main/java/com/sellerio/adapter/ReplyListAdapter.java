/*
 * Feeds a chat-style feedback conversation to a ListView, one row per Reply in the Conversation's
 * reply list, which is read afresh on every call. Replies of type dev_reply use the fb_dev_reply
 * layout and all others use fb_user_reply; getItemViewType reports the same split, so a recycled
 * row always has the layout its reply needs. getView fills in text or an image, the send state for
 * user replies, and a timestamp when replies are far apart. A finished image load can call the
 * ScrollToBottom listener registered through setScrollToBottom, letting the hosting list scroll to
 * its end.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.util.DensityUtil;
import com.sellerio.util.IOUtil;
import com.sellerio.util.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.util.c;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReplyListAdapter extends BaseAdapter {
    private Context mContext;
    private Conversation mConversation;
    /**
     * Two view types: 0 for user replies and 1 for dev replies, matching getItemViewType.
     */
    private final int VIEW_TYPE_COUNT = 2;
    private final int VIEW_TYPE_USER = 0;
    private final int VIEW_TYPE_DEV = 1;
    /**
     * Formats created_at, taken as epoch milliseconds, for the date line above a reply.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.CHINA);
    private ScrollToBottom scrollToBottom;
    /**
     * Adapter-wide flag that becomes true after the first image load that triggered a scroll.
     * While it is false, any completed image load triggers a scroll.
     */
    private boolean isImageLoaded;

    public ReplyListAdapter(Context context, Conversation conv) {
        mConversation = conv;
        mContext = context;
        isImageLoaded = false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mConversation.getReplyList().size();
    }

    @Override
    public Object getItem(int arg0) {
        return mConversation.getReplyList().get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the layout choice in getView. The ListView hands back a convertView only
        // for the same type, so the holder's fields always come from the matching layout.
        if ("dev_reply".equals(
                mConversation.getReplyList().get(position).type))
            return VIEW_TYPE_DEV;
        else
            return VIEW_TYPE_USER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        Reply temp = mConversation.getReplyList().get(position);

        // The layout is chosen from the reply type only when inflating; recycled rows keep the
        // layout of their view type.
        if (convertView == null) {
            if ("dev_reply".equals(temp.type))
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.fb_dev_reply, null);
            else
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.fb_user_reply, null);

            holder = new ViewHolder();
            holder.replyContent = (TextView) convertView
                    .findViewById(R.id.fb_reply_content);
            holder.replyImg = (ImageView) convertView
                    .findViewById(R.id.fb_reply_img);
            holder.replyProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.fb_reply_progressBar);
            holder.replyStateFailed = (ImageView) convertView
                    .findViewById(R.id.fb_reply_state_failed);
            holder.replyDate = (TextView) convertView
                    .findViewById(R.id.fb_reply_date);
            holder.userPortrait = (RoundImageView) convertView.findViewById(R.id.user_portrait);

            // Used to check image load status
            holder.replyImg.setTag(true);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Dev replies show the launcher icon. User replies show the avatar URL stored by IOUtil,
        // or head_default when that URL is empty.
        if ("dev_reply".equals(temp.type)) {//app图标
            holder.userPortrait.setImageResource(R.drawable.ic_launcher);
        } else {
            String tmp = IOUtil.getInstance(mContext).getUserAvatar();
            if (!TextUtils.isEmpty(tmp))
                ImageLoader.getInstance().displayImage(tmp,holder.userPortrait);
            else holder.userPortrait.setImageResource(R.drawable.head_default);
        }


        // An image reply shows the image view and hides the text; any other content type does the
        // reverse.
        if (temp.content_type.equals("image_reply")) {
            holder.replyImg.setVisibility(View.VISIBLE);
            holder.replyContent.setVisibility(View.GONE);
            // The image is decoded for a target of about 100dp square, not at full size. It is
            // loaded for this row's view, so a recycled row drops the load it was given before.
            ImageSize targetSize = new ImageSize(DensityUtil.dip2px(mContext, 100),
                    DensityUtil.dip2px(mContext, 100));
            ImageLoader.getInstance().displayImage("file://" + c.b(mContext, temp.reply_id), new ImageViewAware(holder.replyImg), null, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.replyImg.setImageBitmap(loadedImage);
                    // Scrolls if this row view has not yet triggered a scroll (its tag is still
                    // true), or if no image in the adapter has triggered one yet. Both flags are
                    // then cleared, so each row view triggers at most one scroll. With no listener
                    // set, nothing changes.
                    if (((boolean) holder.replyImg.getTag() || !isImageLoaded)
                            && scrollToBottom != null) {
                        scrollToBottom.onScrollToBottom();
                        holder.replyImg.setTag(false);
                        isImageLoaded = true;
                    }
                }
            }, null);
        } else {
            holder.replyImg.setVisibility(View.GONE);
            holder.replyContent.setVisibility(View.VISIBLE);
            holder.replyContent.setText(temp.content);
        }

        // show reply state
        if (!"dev_reply".equals(temp.type)) {
            // The failed icon shows only for not_sent and the progress bar only for sending; any
            // other status hides both.
            if ("not_sent".equals(temp.status))
                holder.replyStateFailed.setVisibility(View.VISIBLE);
            else
                holder.replyStateFailed.setVisibility(View.GONE);

            if ("sending".equals(temp.status))
                holder.replyProgressBar.setVisibility(View.VISIBLE);
            else
                holder.replyProgressBar.setVisibility(View.GONE);
        }

        // 减一减，看两条消息间隔时间是否超过100秒，超过就显示时间
        if (position > 0) {
            Reply last = mConversation.getReplyList().get(position - 1);
            // The date shows only when the gap to the previous reply is over 100,000 ms. For
            // example, a previous reply at 1,000,000 and this one at 1,150,000 gives a gap of
            // 150,000, so the date shows; at 1,090,000 the gap is 90,000 and it stays hidden, as
            // it does for a gap of exactly 100,000.
            if (temp.created_at - last.created_at > 100000) {
                holder.replyDate.setText(sdf.format(temp.created_at));
                holder.replyDate.setVisibility(View.VISIBLE);
            } else {
                holder.replyDate.setVisibility(View.GONE);
            }
        } else {
            // The first row always shows its date, since there is no earlier reply to compare
            // against.
            holder.replyDate.setText(sdf.format(temp.created_at));
            holder.replyDate.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView replyContent;
        TextView replyDate;
        ImageView replyImg;
        ProgressBar replyProgressBar;
        ImageView replyStateFailed;
        RoundImageView userPortrait;
    }

    /**
     * Implemented by the host to move the list to its last row when an image load asks for it.
     */
    public interface ScrollToBottom {
        void onScrollToBottom();
    }

    /**
     * Can be set or replaced at any time. Loads that finish while it is null never scroll and
     * leave the load flags untouched.
     */
    public void setScrollToBottom(ScrollToBottom scrollToBottom) {
        this.scrollToBottom = scrollToBottom;
    }

}
