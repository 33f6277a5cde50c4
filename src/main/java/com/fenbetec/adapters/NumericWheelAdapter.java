/*
 * Shows the integers minValue to maxValue as rows, index 0 being minValue. With format "%02d分", 0
 * to 59 gives 60 rows, and index 5 reads "05分".
 */
package com.fenbetec.adapters;

import android.content.Context;

/**
 * 数字滚轮适配器：从 minValue 到 maxValue，每项按 format 格式化（如 "%02d分"）
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = minValue + index;
        // Without a format, the plain decimal number is shown.
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
