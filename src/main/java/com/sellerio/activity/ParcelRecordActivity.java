/*
 * A two-tab list of parcel records, receive and send, that the user can swipe between. A ViewPager
 * gets its pages from MyPagerAdapter and is labelled by a PagerSlidingTabStrip. The title bar has
 * a back arrow and a text link to OpenBoxRecordActivity. onCreate looks up the strip and the pager
 * before initView, which binds them together and styles the tabs.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.fragment.ReceiveRecordFragment;
import com.sellerio.fragment.SendRecordFragment;
import com.sellerio.util.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

public class ParcelRecordActivity extends BaseActivity{

	/**
	 * Both fields are found in onCreate before initView uses them, so they are non-null from then
	 * on.
	 */
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parcel_record);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
	    mViewPager = (ViewPager) findViewById(R.id.pager_records);
		initTitle();
		initView();
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		ImageView right = (ImageView) findViewById(R.id.iv_title_function);
		TextView title_right=(TextView)findViewById(R.id.tv_title_function);
		
		title.setText(getResources().getString(R.string.parcel_record));
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ParcelRecordActivity.this.finish();
			}
		});
		// The image function button is hidden and the text button shown in its place, which opens
		// the open-box records.
		right.setVisibility(View.GONE);
		title_right.setVisibility(View.VISIBLE);
		title_right.setText(getResources().getString(R.string.open_box_record));
		title_right.setTextColor(getResources().getColor(R.color.dark_black));
		title_right.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent=new Intent(ParcelRecordActivity.this,OpenBoxRecordActivity.class);
				startActivity(intent);
			}
		});
	}

    private void initView() {
    	// The adapter is set first, and the strip is then bound to a pager that already has its
    	// pages.
    	mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
    	mPagerSlidingTabStrip.setViewPager(mViewPager);
    	// All three callbacks are empty, so page changes trigger nothing extra in this activity.
    	mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}
    	});
    	initTabsValue();
    	// Opens on index 0, the ReceiveRecordFragment tab.
    	mViewPager.setCurrentItem(0);
    }
	
	private void initTabsValue() {
		mPagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.orange_300));
        mPagerSlidingTabStrip.setDividerColor(Color.TRANSPARENT);
        mPagerSlidingTabStrip.setBackgroundColor(getResources().getColor(R.color.dark_white));
        // Converts dp to pixels using the screen density, and the int cast truncates. For example,
        // at density 2.0, 1 dp gives a 2 px underline and the 2 dp indicator gives 4 px; at
        // density 1.5, the underline gives 1.5, which truncates to 1 px.
        mPagerSlidingTabStrip.setUnderlineHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        mPagerSlidingTabStrip.setIndicatorHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mPagerSlidingTabStrip.setSelectedTextColor(getResources().getColor(R.color.dark_black));
        mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.dark_black));
        // The selected and unselected sizes and colours are the same, so only the indicator line
        // marks the current tab.
        mPagerSlidingTabStrip.setSelectedTextSize(16);
        mPagerSlidingTabStrip.setTextSize(16);
    }
	
    /**
     * Supplies two pages whose titles and fragments share positions: 0 is the receive records and
     * 1 is the send records.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * This order must match getItem: index 0 is labelled with the first title and shows
         * ReceiveRecordFragment, and index 1 shows SendRecordFragment.
         */
        private final String[] TITLES = {"收件","寄件"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            // The page count comes from TITLES, but getItem maps every position other than 1 to
            // ReceiveRecordFragment, so any added title also needs a branch there.
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
        	// FragmentPagerAdapter keeps the fragments it creates, so getItem is only called for a
        	// position it has not built yet.
        	return position==1?new SendRecordFragment():new ReceiveRecordFragment();
        }

    }
    
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
