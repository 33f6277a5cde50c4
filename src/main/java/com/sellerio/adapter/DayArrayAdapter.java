/*
 * Wheel adapter listing 31 days around a base calendar date. Index 15 is the base date itself,
 * shown as today, and every other index is shifted by index minus 15 days. Each row's text is set
 * directly in getItem, so getItemText returns empty text.
 */
package com.sellerio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellerio.R;
import com.fenbetec.adapters.AbstractWheelTextAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Day adapter
 */
public class DayArrayAdapter extends AbstractWheelTextAdapter {
    // Count of days to be shown
    private final int daysCount = 30;

    Calendar calendar;

    /**
     * Constructor
     */
    public DayArrayAdapter(Context context, Calendar calendar) {
        super(context, R.layout.time2_day, NO_RESOURCE);
        this.calendar = calendar;
        setItemTextResource(R.id.time2_monthday);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);

        // Offsets run from -15 at index 0 to +15 at index 30; index 17, for example, is two days
        // after the base date.
        int day = -15 + index;

        // Cloning leaves the shared base calendar unchanged while each row shifts its own copy.
        Calendar newCalendar = (Calendar) calendar.clone();
        newCalendar.add(Calendar.DAY_OF_YEAR, day);

        TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);

        if (day == 0) {
            monthday.setText("今天");
            monthday.setTextColor(0xFF000000);
        } else {

            SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日 ", Locale.CHINA);// 设置日期格式
            DateFormat dayFormat = new SimpleDateFormat("EEE", Locale.CHINA); // 星期几
            monthday.setText(sdf1.format(newCalendar.getTime()) + dayFormat.format(newCalendar.getTime()));
            monthday.setTextColor(0xFF222222);
        }

        return view;
    }

    @Override
    public int getItemsCount() {
        // 30 + 1 = 31 entries give 15 days on each side of the base date.
        return daysCount + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return "";
    }
}
