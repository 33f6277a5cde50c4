package com.fenbetec.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮适配器的接口
 */
public interface WheelViewAdapter {

	/**
	 * 获取数据项
	 *
	 * @param index 数据的位置
	 * @param convertView 被重用的view
	 * @param parent 父组件
	 * @return 指定位置的view
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * 获取空数据项
	 *
	 * @param convertView 被重用的view
	 * @param parent 父组件
	 * @return view
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * 注册数据的监听器
	 * @param observer 被注册的observer
	 */
    void registerDataSetObserver(DataSetObserver observer);

    /**
	 * 取消注册数据的监听器
	 * 
	 * @param observer
	 *            被注册的observer
	 */
    void unregisterDataSetObserver(DataSetObserver observer);
	
	/**
	 * 获取数据项的数量
	 * @return the count of wheel items
	 */
    int getItemsCount();
}
