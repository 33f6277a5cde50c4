/*
 * A TextView that slides itself down by its own measured height over one second once it is
 * created, waits one second, then slides back up. moveToDest animates from 0 to 100 as a
 * percentage of height. setLayoutY turns each frame into a top margin and remembers the largest
 * downward offset in maxValue, so the upward pass can subtract from it. The view's layout params
 * must be MarginLayoutParams.
 */
package com.sellerio.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class HintTextView extends TextView {

    /**
     * maxValue holds the largest offset reached on the way down. marginTop holds the margin most
     * recently applied.
     */
    private int maxValue = 0;
    private int marginTop = 0;
    private int height = 0;

    public HintTextView(Context context) {
        super(context);
        init();
    }

    public HintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getLayoutHeight();
        moveToDest(true);
    }

    public void getLayoutHeight() {
        // Unspecified specs measure the view at its natural size before any parent constrains it,
        // and that size sets how far it slides.
        int w = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        measure(w, h);
        height = getMeasuredHeight();
    }

    public void moveToDest(final boolean toBelow) {
        ValueAnimator toDestAnim = ValueAnimator.ofInt(0, 100);
        toDestAnim.setDuration(1000);
        toDestAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        toDestAnim.start();
        toDestAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (toBelow) {
                    // The int cast applies before the multiplication. With height 60 and an
                    // animated value of 50, y = 50 * 60 / 100 = 30.
                    setLayoutY(HintTextView.this, (int) animation.getAnimatedValue() * height / 100);
                } else {
                    // The value is negated before multiplying. With an animated value of 50 and
                    // height 60, y is -30 and the margin becomes maxValue - 30.
                    setLayoutY(HintTextView.this, -(int) animation.getAnimatedValue() * height / 100);
                }
            }
        });
        toDestAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //下移结束后停顿一秒再移回
                if (toBelow) {
                    // Only the downward pass schedules a return. The upward pass schedules
                    // nothing, so the slide happens once per moveToDest(true).
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moveToDest(false);
                        }
                    }, 1000);
                }
            }
        });

    }

    /**
     * Worked example with height 60: the downward pass climbs to y = 60, setting maxValue and
     * marginTop to 60. The upward pass then gives 60 + 0 = 60, then 60 - 30 = 30, and finally 60 -
     * 60 = 0. A positive y that does not exceed maxValue leaves marginTop unchanged.
     */
    private void setLayoutY(View view, int y) {
        // The view's own params are changed in place, so its layout rules and other margins stay.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        if (y > 0) {
            if (y > maxValue) {
                marginTop = maxValue = y;
            }
        } else {
            marginTop = maxValue + y;
        }
        margin.setMargins(margin.leftMargin, marginTop, margin.rightMargin, margin.bottomMargin);
        // Setting the params again triggers a relayout, so the new top margin shows on screen.
        view.setLayoutParams(margin);

    }
}
