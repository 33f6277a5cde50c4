/*
 * A slide-to-open switch built as a RelativeLayout that shows one of four box states. While the
 * user drags the SeekBar, two images are resized and shifted to follow its progress, and jumps of
 * more than 35 are rejected. On release, progress of 35 or below animates back to 0 (closed) and
 * anything higher goes to 100 (open). When that animation ends, moveToDest calls the listener,
 * updates isOpen, locks or unlocks sliding, and when opening plays a frame animation and schedules
 * a toast for 15 seconds later. setSwitchState picks drawables, text and enablement for each
 * state, and the send state replaces sliding with a click on the layout.
 */
package com.sellerio.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerio.R;

public class SelleRioSwitch extends RelativeLayout {

    /**
     * Every callback gets the index, the current switchState and isOpen. For open and close,
     * isOpen is read before it is updated, so open normally reports false and close reports true.
     */
    public interface SwitchListener {
        void open(int index, int state, boolean isOpen);
        void close(int index, int state, boolean isOpen);
        void click(int index, int state, boolean isOpen);
        void change(int index, int state, boolean isOpen);
    }

    //滑动开关四种状态:
    //     0:未绑定状态 (not bind 状态)
    //     1:空状态 (empty 状态)
    //     2:有件状态(have指 状态)
    //     3:待寄件状态
    public final static int SWITCH_NULL_STATE = 0;
    public final static int SWITCH_EMPTY_STATE = 1;
    public final static int SWITCH_FULL_STATE = 2;
    public final static int SWITCH_SEND_STATE = 3;

    private SwitchListener listener;

    private SeekBar seekBar;
    private ImageView seekImg;
    private ImageView seekImgBelow;
    private ImageView seekImgAbove;
    private ImageView seekImgAni;

    private TextView stateTv;
    private RelativeLayout relativeLayout;

    private Context mContext;
    /**
     * Never changed here, so moveToDest(toRight, ...) means "open" and moveToDest(!toRight, ...)
     * means "close".
     */
    private boolean toRight = true;//seekBar滑动方向, 默认为true, 即向右滑
    /**
     * Stays 0 until the first pre-draw pass measures the layout.
     */
    private int layoutWidth;
    private int imgWidth;
    private boolean hasMeasured = false;
    /**
     * True while moveToDest animates, which turns off the jump guard in onProgressChanged.
     */
    private boolean isMoving = false;

    private boolean isOpen;
    /**
     * Together with newProgress this is the jump guard's history: newProgress is the last accepted
     * progress and lastProgress the one before it.
     */
    private int lastProgress = 0;
    private int newProgress = 0;
    /**
     * Set only by startAnim. stopAnim, setAnimEnable(false) and stopRunnable all use it, so
     * startAnim must have run first.
     */
    private AnimationDrawable animator;
    private int animatorRes;
    /**
     * Decides whether the end of an open animation starts the frame animation and the hint timer.
     */
    private boolean animEnable = true;

    private int index;
    private int switchState;

    private Handler hintHandler = new Handler();
    /**
     * Posted 15 seconds after an open. Cancelled by stopAnim, setAnimEnable(false) and detaching
     * from the window.
     */
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(mContext, "等待时间略久，请下拉刷新", Toast.LENGTH_SHORT).show();
        }
    };

    private Handler stopHandler = new Handler();
    /**
     * Runs 250 ms after setAnimEnable(false). If the animation is still running it calls that
     * method again, which posts this runnable again, so the check repeats every 250 ms until the
     * animation stops.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if(animator.isRunning())
                setAnimEnable(false);
        }
    };

    public SelleRioSwitch(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SelleRioSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SelleRioSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * Inflating with attachToRoot true puts the layout's children under this view, so findViewById
     * can find them below. The seek listener is set last, after every field it uses exists.
     */
    private void init(){
        listener = null;
        LayoutInflater.from(mContext).inflate(R.layout.sellerio_switch, this, true);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekImg = (ImageView) findViewById(R.id.seekimg);
        seekImgBelow = (ImageView) findViewById(R.id.seekimg_below);
        seekImgAbove = (ImageView) findViewById(R.id.seekimg_above);
        seekImgAni = (ImageView) findViewById(R.id.seekimg_ani);
        stateTv = (TextView) findViewById(R.id.state_tv);

        relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        getLayoutWidth();

        seekBar.setOnSeekBarChangeListener(new ChangeSeekBar());
    }

    //设置开关状态
    public void setSwitchState(int state) {
        switchState = state;
        switch (state) {
            case SWITCH_NULL_STATE:
                // This animates to 0, and the end of that animation disables the SeekBar again
                // because the state is already NULL.
                setOpenState(false);
                seekBar.setEnabled(false);
                setLayoutBg(R.drawable.white_bg);
                setImgBelowBg(R.drawable.empty_box_bg);
                setImgAboveBg(R.drawable.transparent);
                setImgAnim(R.drawable.empty_open_anim);
                setStateTvText("请绑定家箱");
                setStateTvColor(R.color.text_two_level);
                relativeLayout.setEnabled(false);
                break;
            case SWITCH_EMPTY_STATE:
                seekBar.setEnabled(true);
                setLayoutBg(R.drawable.white_bg);
                setImgBelowBg(R.drawable.empty_box_bg);
                setImgAboveBg(R.drawable.empty_box_bg_have);
                setImgAnim(R.drawable.empty_open_anim);
                setStateTvText("空箱");
                setStateTvColor(R.color.text_two_level);
                relativeLayout.setEnabled(false);
                break;
            case SWITCH_FULL_STATE:
                seekBar.setEnabled(true);
                setLayoutBg(R.drawable.white_bg);
                setImgBelowBg(R.drawable.full_box_bg);
                setImgAboveBg(R.drawable.full_box_bg_have);
                setImgAnim(R.drawable.full_open_anim);
                setStateTvText("请取件");
                setStateTvColor(R.color.text_two_level);
                relativeLayout.setEnabled(false);
                break;
            case SWITCH_SEND_STATE:
                seekBar.setEnabled(false);
                setLayoutBg(R.drawable.orange_bg);
                setImgBelowBg(R.drawable.send_box_bg);
                setImgAboveBg(R.drawable.send_box_bg_have);
                setStateTvText("待寄件");
                setStateTvColor(R.color.white);
                relativeLayout.setEnabled(true);
                // Attached only in the send state. The other states disable the layout, so this
                // listener does not fire there.
                relativeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.click(getIndex(), getSwitchState(), isOpen);
                    }
                });
                break;
        }
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setLayoutBg(int LayoutBg) {
        relativeLayout.setBackgroundResource(LayoutBg);
    }

    /**
     * seekImg is the image whose width follows progress, so it shares the lower background.
     */
    public void setImgBelowBg(int imgBg) {
        seekImg.setBackgroundResource(imgBg);
        seekImgBelow.setBackgroundResource(imgBg);
    }

    public void setImgAboveBg(int imgBg) {
        seekImgAbove.setBackgroundResource(imgBg);
    }

    /**
     * Only stored here; startAnim applies it, so a change takes effect from the next open.
     */
    public void setImgAnim(int imgAnim) {
        animatorRes = imgAnim;
    }

    public void setStateTvText(String state) {
        stateTv.setText(state);
    }

    public void setStateTvColor(int color) {
        stateTv.setTextColor(getResources().getColor(color));
    }

    //开始开关动画
    public void startAnim() {
        // The background is reset on every start so the current animatorRes is used; it must be an
        // animation-list drawable for the cast below.
        seekImgAni.setBackgroundResource(animatorRes);
        animator = (AnimationDrawable) seekImgAni.getBackground();
        seekImgAni.setVisibility(VISIBLE);
        animator.start();
    }

    //停止开关动画
    public void stopAnim() {
        seekImgAni.setVisibility(INVISIBLE);
        animator.stop();
        hintHandler.removeCallbacks(hintRunnable);
    }

    /**
     * Disabling also stops any running animation, cancels the hint and keeps animEnable false, so
     * later opens skip the animation until this is called with true.
     */
    public void setAnimEnable(boolean enable) {
        animEnable = enable;
        if(!enable) {
            //关闭开关动画，恢复初始状态
            animator.stop();
            hintHandler.removeCallbacks(hintRunnable);
            // Shows the frame at index 33 instead of leaving the one where the animation stopped.
            animator.selectDrawable(33);
            stopHandler.postDelayed(stopRunnable, 250);
        }
    }

    //设置开关是否可滑动
    public void setSwitchEnable(boolean isSwitchEnable) {
        seekBar.setEnabled(isSwitchEnable);
    }

    //设置开关为开或关
    public void setOpenState(boolean isOpen) {
        // Both branches animate from the current progress; isOpen changes only when that animation
        // ends.
        if (isOpen)
            moveToDest(toRight, seekBar.getProgress());
        else
            moveToDest(!toRight, seekBar.getProgress());
    }

    public boolean getOpenState() {
        return isOpen;
    }

    //首次绘制前获取布局宽度, 并读取图片宽度
    public void getLayoutWidth() {
        ViewTreeObserver vto = relativeLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (!hasMeasured) {
                    layoutWidth = relativeLayout.getMeasuredWidth();
                    hasMeasured = true;
                }
                return true;
            }
        });
        imgWidth = (int) getResources().getDimension(R.dimen.img_dp);
    }

    //seekBar进度值动画变化
    public void moveToDest(final boolean toRight, int initProgress) {
        isMoving = true;
        ValueAnimator toDestAnim = ValueAnimator.ofInt(initProgress, toRight ? 100 : 0);
        seekBar.setEnabled(false);

        toDestAnim.setDuration(250);
        toDestAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        toDestAnim.start();

        toDestAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        //监听滑动动画结束状态
        toDestAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                //滑动动画结束时获得开关状态
                if (toRight) {
                    if (animEnable) {
                        startAnim();
                        hintHandler.postDelayed(hintRunnable, 15 * 1000);
                    }
                    if (listener != null)
                        listener.open(getIndex(), getSwitchState(), isOpen);
                    // An open switch cannot be dragged, so it is closed only through
                    // setOpenState(false) or setSwitchState(SWITCH_NULL_STATE).
                    isOpen = true;
                    setSwitchEnable(false);
                } else {
                    if (listener != null)
                        listener.close(getIndex(), getSwitchState(), isOpen);
                    isOpen = false;
                    setSwitchEnable(true);
                }
                // SEND and NULL (no box bound) states always end locked, whichever way the thumb
                // moved.
                if (switchState == SWITCH_SEND_STATE || switchState == SWITCH_NULL_STATE)
                    setSwitchEnable(false);
                isMoving = false;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The "wait longer" hint is for the screen that shows this switch only.
        hintHandler.removeCallbacks(hintRunnable);
    }

    public void setSwitchListener(SwitchListener listener) {
        this.listener = listener;
    }

    //设置layout 控件的width
    private void setLayoutWidth(final View view, int width) {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.width = width;
        view.setLayoutParams(marginLayoutParams);
    }

    //设置layout 控件的X坐标
    private void setLayoutX(final View view, int x) {
        // The view gets new RelativeLayout params with left margin x and right margin 0, so its
        // left edge moves with x.
        MarginLayoutParams margin = new MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(x, margin.topMargin, 0, margin.bottomMargin);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

    //监听seekBar滑动
    protected class ChangeSeekBar implements SeekBar.OnSeekBarChangeListener {

        //拖动结束后触发
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Example: a release at 35 closes the switch and one at 36 opens it.
            if(seekBar.getProgress() <= 35) {
                moveToDest(!toRight, seekBar.getProgress());
            }
            else {
                moveToDest(toRight, seekBar.getProgress());
            }
        }

        //开始拖动前触发
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //拖动过程中触发
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also fires for every step of a moveToDest animation, not just user drags.
            if (listener != null)
                listener.change(getIndex(), getSwitchState(), isOpen);
            // isOpen stays true until a close animation ends, so moving away from 100 during it
            // stops the frame animation and cancels the hint.
            if(isOpen && progress != 100)
                stopAnim();
            // Example: with newProgress 10, a jump to 80 is outside 10±35, so the bar is set back
            // to lastProgress. That setProgress call comes back here with progress equal to the
            // new newProgress, which is accepted.
            if(!isMoving && (progress > newProgress + 35 || progress < newProgress - 35 )) {
                newProgress = lastProgress;
                seekBar.setProgress(lastProgress);
            }
            else {
                lastProgress = newProgress;
                newProgress = progress;
                // The image width grows from imgWidth at 0 to layoutWidth at 100. With layoutWidth
                // 300, imgWidth 60 and progress 50, the width is 60 + 240*50/100 = 180 and the
                // upper image's offset is 120. The multiplication comes before the division, so
                // integer division does not round the ratio down to zero.
                setLayoutWidth(seekImg, imgWidth + (layoutWidth - imgWidth) * progress/100);
                setLayoutX(seekImgAbove, (layoutWidth - imgWidth) * progress/100);
            }
        }
    }



}
