/*
 * Supplies wheel rows as views whose TextView shows the subclass's getItemText; each row is either
 * a TextView built in code or an inflated layout. getItem and getEmptyItem share createView to
 * make new views and findTextView to reach the text. A passed-in view is reused, and only its text
 * is set. Observers registered by a wheel are held in a list and removed on unregister.
 */
package com.fenbetec.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字滚轮适配器的基类：每一项是一个布局（或代码生成的 TextView），其中的 TextView 显示 getItemText 的文字
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /** 每一项直接是代码生成的 TextView */
    protected static final int TEXT_VIEW_ITEM_RESOURCE = -1;

    /** 没有资源：布局本身就是 TextView，或文字由子类自己设置 */
    protected static final int NO_RESOURCE = 0;

    private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
    private static final int DEFAULT_TEXT_SIZE = 20;
    private static final int DEFAULT_TEXT_PADDING_DP = 8;

    protected Context context;
    protected LayoutInflater inflater;

    /** 项的布局资源 */
    protected int itemResourceId;
    /** 项布局中显示文字的 TextView 的 id */
    protected int itemTextResourceId;

    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    /**
     * 每一项是代码生成的 TextView
     */
    protected AbstractWheelTextAdapter(Context context) {
        // Pairs TEXT_VIEW_ITEM_RESOURCE with NO_RESOURCE, so createView builds a TextView and
        // findTextView returns that view itself.
        this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
    }

    /**
     * @param itemResource     项的布局资源
     * @param itemTextResource 布局中 TextView 的 id，NO_RESOURCE 表示布局本身就是 TextView
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * 第 index 项的文字
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Out-of-range indexes yield null instead of a view.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            convertView = createView(itemResourceId, parent);
        }
        TextView textView = findTextView(convertView, itemTextResourceId);
        if (textView != null) {
            CharSequence text = getItemText(index);
            // A null text shows as an empty row.
            textView.setText(text == null ? "" : text);
        }
        return convertView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // Built the same way as a real row but with no text, so blank rows take the same height.
        if (convertView == null) {
            convertView = createView(itemResourceId, parent);
        }
        TextView textView = findTextView(convertView, itemTextResourceId);
        if (textView != null) {
            textView.setText("");
        }
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    private View createView(int resource, ViewGroup parent) {
        // Both marker values build a single-line, centred TextView with 8 dp of vertical padding,
        // e.g. 16px at density 2.
        if (resource == TEXT_VIEW_ITEM_RESOURCE || resource == NO_RESOURCE) {
            TextView textView = new TextView(context);
            int padding = (int) (DEFAULT_TEXT_PADDING_DP * context.getResources().getDisplayMetrics().density);
            textView.setPadding(0, padding, 0, padding);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(DEFAULT_TEXT_COLOR);
            // Size in the TextView's default unit, scaled pixels.
            textView.setTextSize(DEFAULT_TEXT_SIZE);
            textView.setTypeface(Typeface.SANS_SERIF);
            textView.setLines(1);
            return textView;
        }
        // The parent supplies only layout params; the view is not attached, since the wheel adds
        // it itself.
        return inflater.inflate(resource, parent, false);
    }

    private TextView findTextView(View view, int textResource) {
        // With NO_RESOURCE the row itself must be a TextView. Otherwise the text view is looked up
        // by id, and null is returned when it is missing or not a TextView, which leaves the row's
        // text untouched.
        if (textResource == NO_RESOURCE) {
            return view instanceof TextView ? (TextView) view : null;
        }
        View textView = view.findViewById(textResource);
        return textView instanceof TextView ? (TextView) textView : null;
    }
}
