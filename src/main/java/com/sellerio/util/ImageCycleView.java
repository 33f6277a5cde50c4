package com.sellerio.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellerio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner: pictures in a ViewPager with a row of page dots, turning to the next page by itself
 * every few seconds. The pictures are loaded and their taps handled by an ImageCycleViewListener;
 * an ImageCycleViewPageListener hears how far the pager is between two pages.
 */
public class ImageCycleView extends FrameLayout {

    /** Time a page stays before the banner turns to the next one. */
    private static final long CYCLE_DELAY = 3000;

    public interface ImageCycleViewListener {
        /** position is the index of the tapped picture in the list given to setImageResources. */
        void onImageClick(int position, View imageView);

        void displayImage(String imageURL, ImageView imageView);
    }

    public interface ImageCycleViewPageListener {
        /** 0 while the pager rests on a page, between 0 and 1 while it moves. */
        void change(float positionOffset);
    }

    private ViewPager viewPager;
    private LinearLayout indicatorGroup;
    private final List<ImageView> indicators = new ArrayList<ImageView>();
    private final List<String> imageUrls = new ArrayList<String>();
    private ImageCycleViewListener imageCycleViewListener;
    private ImageCycleViewPageListener pageListener;
    private CycleAdapter adapter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            int count = imageUrls.size();
            if (count > 1) {
                int next = (viewPager.getCurrentItem() + 1) % count;
                // back to the first picture at once rather than sliding over all of them
                viewPager.setCurrentItem(next, next != 0);
                handler.postDelayed(this, CYCLE_DELAY);
            }
        }
    };

    public ImageCycleView(Context context) {
        super(context);
        init(context);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_cycle_view, this, true);
        viewPager = (ViewPager) findViewById(R.id.cycle_view_pager);
        indicatorGroup = (LinearLayout) findViewById(R.id.cycle_indicator);
        adapter = new CycleAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageListener != null) {
                    pageListener.change(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setImageCycleViewPageListener(ImageCycleViewPageListener listener) {
        pageListener = listener;
    }

    /**
     * Shows these pictures from the first one on, and starts turning the pages.
     */
    public void setImageResources(List<String> imageUrlList, ImageCycleViewListener listener) {
        imageCycleViewListener = listener;
        imageUrls.clear();
        imageUrls.addAll(imageUrlList);

        indicatorGroup.removeAllViews();
        indicators.clear();
        int size = getResources().getDimensionPixelSize(R.dimen.cycle_indicator_size);
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            dot.setLayoutParams(params);
            indicators.add(dot);
            indicatorGroup.addView(dot);
        }
        // one picture needs no dots
        indicatorGroup.setVisibility(imageUrls.size() > 1 ? VISIBLE : GONE);

        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
        showIndicator(0);
        startImageCycle();
    }

    /** Starts (or restarts) turning the pages. */
    public void startImageCycle() {
        handler.removeCallbacks(cycleRunnable);
        if (imageUrls.size() > 1) {
            handler.postDelayed(cycleRunnable, CYCLE_DELAY);
        }
    }

    /** Stops turning the pages. */
    public void pushImageCycle() {
        handler.removeCallbacks(cycleRunnable);
    }

    /** The pages stay still while a finger is on the banner. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pushImageCycle();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startImageCycle();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        pushImageCycle();
        super.onDetachedFromWindow();
    }

    private void showIndicator(int position) {
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setImageResource(i == position ? R.drawable.cycle_dot_focus : R.drawable.cycle_dot_normal);
        }
    }

    private class CycleAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(R.drawable.banner_blank);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageCycleViewListener != null) {
                        imageCycleViewListener.onImageClick(position, v);
                    }
                }
            });
            container.addView(imageView);
            if (imageCycleViewListener != null) {
                imageCycleViewListener.displayImage(imageUrls.get(position), imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // the pages are rebuilt whenever the list of pictures changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
