/*
 * Wraps an array for a wheel picker: the count is the array length, and an item's text is its
 * toString().
 */
package com.example.carhelp.city.adapter;

import android.content.Context;

/**
 * 数组数据的滚轮适配器
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		// index must be within 0 to length-1.
		return items[index].toString();
	}
}
