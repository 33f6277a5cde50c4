/*
 * Draws a vertical wheel of adapter items with the current item centred between two lines, and
 * moves it by drag, fling or tap. Touch input and animation both turn into pixel deltas for
 * doScroll. doScroll keeps scrollingOffset under one row height, turns whole rows into changes of
 * currentItem, and notifies listeners through changeCurrentItem. Animations run on a Scroller that
 * a posted Runnable advances every FRAME_DELAY ms. A fling that ends, or a slow drag, is followed
 * by justify, whose own animation then zeroes the offset. Item views are rebuilt from the adapter
 * on every measure and draw, and itemHeight is taken from the first built row.
 */
package com.fenbetec;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.fenbetec.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件。适配器的项竖直排列，当前项居中；上下拖动或快速滑动切换当前项，
 * 点击上下方的项会选中它。当前项改变时通知 OnWheelChangedListener。
 */
public class WheelView extends View {

    /**
     * Default number of rows; it sets the measured height when the height is not exact, and how
     * many rows are built.
     */
    private static final int DEF_VISIBLE_ITEMS = 5;
    /**
     * Length in ms of the snap animations started by justify and by taps.
     */
    private static final int JUSTIFY_DURATION = 300;
    /**
     * Delay in ms between animation steps posted by startAnimation and stepScroll.
     */
    private static final int FRAME_DELAY = 16;
    private static final int LINE_COLOR = 0xFFB0B0B0;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    private boolean isCyclic = false;

    /** 当前显示的项，第一项是 firstItem */
    private final LinearLayout itemsLayout;
    /**
     * Adapter position of the first child in itemsLayout. It may be negative or past the count,
     * since buildItems starts above the current item.
     */
    private int firstItem;
    /**
     * Height of one row in px, taken from the first child in measureItems. While it is 0,
     * scrolling, snapping and taps do nothing.
     */
    private int itemHeight = 0;

    /** 拖动中当前项偏离中心的距离（像素，向下为正），绝对值小于一项的高度 */
    private int scrollingOffset = 0;

    private final Scroller scroller;
    /**
     * True while the running Scroller animation is a snap to a row rather than a fling. stepScroll
     * uses it to end with a zero offset instead of snapping again.
     */
    private boolean justifying = false;
    /**
     * Last Scroller Y seen by stepScroll. Both animations start at 0, so the difference gives the
     * per-frame delta.
     */
    private int lastScrollY;
    private VelocityTracker velocityTracker;
    /**
     * Y of the last consumed move. It advances only by whole pixels, so the fraction carries into
     * the next move.
     */
    private float lastTouchY;
    private float downY;
    /**
     * Set once a move passes touchSlop from downY; until then a release counts as a tap.
     */
    private boolean isDragging;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private final Paint linePaint = new Paint();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    /**
     * Rows are rebuilt in onMeasure and onDraw, so a data change only needs a new layout and a
     * redraw.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
            invalidate();
        }
    };

    /**
     * Posted by startAnimation, and again by stepScroll, to advance the Scroller once per frame.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            stepScroll();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the touch slop and fling speed limits scaled to the display. The divider stroke is the
     * display density in px, at least 1, e.g. 3 on a density-3 screen.
     */
    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
    }

    /**
     * Moves the observer from the old adapter to the new one and stops any animation. currentItem
     * is kept only if it still fits the new count.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        stopScrolling();
        scrollingOffset = 0;
        if (currentItem >= getItemsCount()) {
            // a shorter list: start again at its first item
            currentItem = 0;
        }
        itemsLayout.removeAllViews();
        requestLayout();
        invalidate();
    }

    /**
     * The value sets the measured height and, through buildItems, how many rows are created.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前项。循环滚轮把越界的位置折回范围内，非循环滚轮忽略越界的位置。
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            // Example: with 5 items, -1 becomes 4 and 7 becomes 2.
            index = wrap(index, count);
        }
        // Any fling or snap is dropped and the offset cleared, so the new item is drawn exactly
        // centred.
        stopScrolling();
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Listeners fire only when the index actually changes. They are called on a copy of the list,
     * so a listener may add listeners without disturbing the loop.
     */
    private void changeCurrentItem(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Java's % keeps the sign of index, so a negative remainder is moved up by count: wrap(-1, 5)
     * and wrap(-6, 5) are both 4.
     */
    private static int wrap(int index, int count) {
        int result = index % count;
        return result < 0 ? result + count : result;
    }

    // ---------------------------------------------------------------- items

    /**
     * 重建当前项上下各 visibleItems/2+1 项，居中的项之外还留出拖动时露出的一项
     */
    private void buildItems() {
        itemsLayout.removeAllViews();
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Builds rows from currentItem - half to currentItem + half, 2 * half + 1 in all. With 5
        // visible rows half is 4, so current item 10 gives 9 rows, 6 to 14.
        int half = visibleItems / 2 + 2;
        firstItem = currentItem - half;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            View view;
            if (isCyclic) {
                // Cyclic wheels wrap every position into range, so no blank rows appear.
                view = viewAdapter.getItem(wrap(i, count), null, itemsLayout);
            } else if (i >= 0 && i < count) {
                view = viewAdapter.getItem(i, null, itemsLayout);
            } else {
                // Non-cyclic positions outside the list get a blank row, so the real rows keep
                // their places.
                view = viewAdapter.getEmptyItem(null, itemsLayout);
            }
            // Adapter views without layout params get full width and their own height.
            if (view != null) {
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                itemsLayout.addView(view);
            }
        }
    }

    /**
     * Lays out all rows in one column of the given width with unbounded height. A zero-height
     * first row leaves the previous itemHeight in place.
     */
    private void measureItems(int width) {
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
        if (itemsLayout.getChildCount() > 0 && itemsLayout.getChildAt(0).getMeasuredHeight() > 0) {
            itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Rows must exist before the width or itemHeight can be measured.
        buildItems();
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // Width not fixed: rows are measured at their natural width, horizontal padding is
            // added, and an AT_MOST limit caps the result.
            itemsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            width = Math.max(itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                    getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }
        measureItems(Math.max(0, width - getPaddingLeft() - getPaddingRight()));

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // Height fits visibleItems rows plus padding, e.g. 5 rows of 40px with 8px padding on
            // each side gives 216.
            height = Math.max(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
                    getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getItemsCount() == 0) {
            return;
        }
        // Rows are rebuilt around currentItem, since doScroll may have changed it since the last
        // layout.
        buildItems();
        measureItems(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()));
        if (itemHeight == 0) {
            return;
        }
        int centerY = getHeight() / 2;
        // Distance from the top of itemsLayout to the current row. The translate below puts that
        // row's centre on the view's centre, shifted by scrollingOffset.
        int currentTop = (currentItem - firstItem) * itemHeight;
        canvas.save();
        // Rows outside the padded area are cut off.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), centerY - itemHeight / 2 - currentTop + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();

        // 中间选中区域的上下两条线
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }

    // ---------------------------------------------------------------- scrolling

    /**
     * 把内容移动 delta 像素（向下为正），越过整项时改变当前项
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        scrollingOffset += delta;
        // Integer division truncates toward zero, so with itemHeight 40 an offset of 55 gives 1
        // step and -55 gives -1. Moving content down by a row shows the previous item.
        int steps = scrollingOffset / itemHeight;
        int pos = currentItem - steps;
        if (isCyclic) {
            pos = wrap(pos, count);
        } else if (pos < 0) {
            // Non-cyclic: stop at the first or last item and leave the excess in the offset, which
            // is clamped below.
            steps = currentItem;
            pos = 0;
        } else if (pos >= count) {
            steps = currentItem - count + 1;
            pos = count - 1;
        }
        // Example: currentItem 5, offset 30 and delta 25 give 55, one step, pos 4 and offset 15.
        scrollingOffset -= steps * itemHeight;
        if (!isCyclic) {
            // 两端最多拉出半项，松手后弹回
            int limit = itemHeight / 2;
            if (pos == 0 && scrollingOffset > limit) {
                scrollingOffset = limit;
            } else if (pos == count - 1 && scrollingOffset < -limit) {
                scrollingOffset = -limit;
            }
        }
        changeCurrentItem(pos);
        invalidate();
    }

    /**
     * Ends the Scroller and drops a pending step, so no old animation keeps moving the wheel.
     */
    private void stopScrolling() {
        scroller.forceFinished(true);
        justifying = false;
        removeCallbacks(scrollStep);
    }

    private void startAnimation() {
        // Both fling and startScroll start at position 0 here, so the delta base resets with them.
        lastScrollY = 0;
        removeCallbacks(scrollStep);
        postDelayed(scrollStep, FRAME_DELAY);
    }

    /**
     * Turns the Scroller's new position into a delta for doScroll, then either posts the next
     * frame or ends the animation.
     */
    private void stepScroll() {
        boolean more = scroller.computeScrollOffset();
        int y = scroller.getCurrY();
        int delta = y - lastScrollY;
        lastScrollY = y;
        if (delta != 0) {
            doScroll(delta);
        }
        // On a non-cyclic wheel, a fling ends once the wheel is pulled half a row past either end.
        if (!justifying && !isCyclic && isAtEnd()) {
            more = false;
        }
        if (more && !scroller.isFinished()) {
            postDelayed(scrollStep, FRAME_DELAY);
        } else if (justifying) {
            justifying = false;
            scrollingOffset = 0;
            invalidate();
        } else {
            // A finished or stopped fling is followed by a snap to the nearest row.
            scroller.forceFinished(true);
            justify();
        }
    }

    /**
     * True when the first item is pulled down, or the last item pulled up, by at least half a row.
     */
    private boolean isAtEnd() {
        int count = getItemsCount();
        return (currentItem == 0 && scrollingOffset >= itemHeight / 2)
                || (currentItem == count - 1 && scrollingOffset <= -itemHeight / 2);
    }

    /**
     * 让最近的项回到中间
     */
    private void justify() {
        // With nothing to move, the offset is cleared and no animation starts.
        if (itemHeight == 0 || scrollingOffset == 0) {
            scrollingOffset = 0;
            invalidate();
            return;
        }
        int count = getItemsCount();
        // By default the wheel goes back to the current row. Past half a row it moves on to the
        // neighbour, unless that would leave a non-cyclic list. Example: itemHeight 40, offset 25
        // and currentItem 3 give distance 15; doScroll then reaches 40, steps to item 2 and ends
        // at offset 0.
        int distance = -scrollingOffset;
        if (scrollingOffset > itemHeight / 2 && (isCyclic || currentItem > 0)) {
            distance = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2 && (isCyclic || currentItem < count - 1)) {
            distance = -itemHeight - scrollingOffset;
        }
        justifying = true;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        startAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        // One tracker serves a gesture from down until up or cancel, when recycleVelocityTracker
        // releases it.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps an enclosing parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Touching stops a fling or snap where it is; the release later snaps the wheel to
                // a row.
                stopScrolling();
                downY = event.getY();
                lastTouchY = downY;
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!isDragging && Math.abs(y - downY) > touchSlop) {
                    isDragging = true;
                    // Starting from the current Y keeps the slop distance from being applied as a
                    // jump.
                    lastTouchY = y;
                }
                if (isDragging) {
                    int delta = (int) (y - lastTouchY);
                    if (delta != 0) {
                        // Only the integer part is consumed, so lastTouchY keeps the fraction for
                        // the next move.
                        lastTouchY += delta;
                        doScroll(delta);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Velocity in px per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                if (isDragging && Math.abs(velocity) > minFlingVelocity) {
                    justifying = false;
                    // Flings from 0 over an effectively unbounded range; the ends are handled by
                    // doScroll and stepScroll.
                    scroller.fling(0, 0, 0, (int) velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    startAnimation();
                } else if (!isDragging && itemHeight > 0) {
                    // 点击：选中被点中的那一项
                    int distance = (int) event.getY() - getHeight() / 2;
                    // Rounds the tap's distance from the centre to whole rows. Example: height
                    // 200, itemHeight 40 and a tap at y 175 give distance 75 and (75 + 20) / 40 =
                    // 2. The scroll of -80 then moves two items on.
                    int items = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
                    if (items != 0) {
                        int target = currentItem + items;
                        // Taps beyond the ends of a non-cyclic list are ignored.
                        if (isCyclic || (target >= 0 && target < getItemsCount())) {
                            justifying = true;
                            scroller.startScroll(0, 0, 0, -items * itemHeight, JUSTIFY_DURATION);
                            startAnimation();
                        }
                    }
                    // Every tap is reported as a click, whether or not it moved the wheel.
                    performClick();
                } else {
                    // Drags too slow to fling snap to the nearest row.
                    justify();
                }
                recycleVelocityTracker();
                break;

            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                // A cancelled gesture still snaps to a row, so the wheel does not stay between
                // items.
                justify();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the posted step, so no animation frame runs after the view leaves the window.
        stopScrolling();
    }
}
