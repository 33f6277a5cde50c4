package com.fenbetec;

/**
 * 滚轮当前项变化的监听器
 */
public interface OnWheelChangedListener {

    /**
     * 当前项改变时调用
     *
     * @param wheel    发生变化的滚轮
     * @param oldValue 原来的当前项
     * @param newValue 新的当前项
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
