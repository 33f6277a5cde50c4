/*
 * A text field that shows the platform delete icon at its right end while it holds text, and
 * clears the text when a touch is released over that icon. Each constructor runs init, which loads
 * the icon and adds a watcher so the icon follows every edit; onTouchEvent reads whether the icon
 * is shown from the right compound drawable slot.
 */
package com.sellerio.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 带删除按钮的输入框：有内容时右侧显示删除图标，点击清空
 */
public class EditTextWithDel extends AppCompatEditText {
    private Drawable mDelDrawable;

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDelDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_delete);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDelIcon();
            }
        });
        // Sets the icon for text given before init ran, such as text from the layout attributes,
        // which the watcher did not see.
        updateDelIcon();
    }

    private void updateDelIcon() {
        Drawable[] ds = getCompoundDrawables();
        boolean show = length() > 0;
        // Only the right slot changes; the left, top and bottom drawables are kept as they are.
        setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], show ? mDelDrawable : null, ds[3]);
    }

    /** 删除图标是否正在显示 */
    private boolean isDelIconShown() {
        return getCompoundDrawables()[2] != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isDelIconShown()) {
            // The hit zone starts one icon width in from the right padding edge; a release
            // anywhere right of that point, at any height, clears the text.
            int delLeft = getWidth() - getPaddingRight() - mDelDrawable.getIntrinsicWidth();
            if (event.getX() >= delLeft) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
