/*
 * Shows one day of the week, or an every-day label, as white centred text on a coloured
 * background; the day's number picks the string resource and the open flag picks the colour.
 */
package com.obvilix.robot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.obvilix.robot.R;

/**
 * 星期显示视图
 */
public class WeekChooseTextView extends TextView{
	private boolean repeatFlag;
	private Context mContext;
	private static final int EVERYDAY = 8;
	
	public WeekChooseTextView(Context context) {
		this(context, null);
	}
	
	public WeekChooseTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WeekChooseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		setTextColor(getResources().getColor(R.color.white));
		setGravity(Gravity.CENTER);
	}
	
	public void setWeek(int week, boolean open) {
		// Only 1 to 7 map to names, 1 being Monday and 7 Sunday; any other number leaves the text
		// as it was but still sets the background.
		switch (week) {
		case 1:
			setText(mContext.getString(R.string.monday));
			break;
		case 2:
			setText(mContext.getString(R.string.tuesday));
			break;
		case 3:
			setText(mContext.getString(R.string.wednesday));
			break;
		case 4:
			setText(mContext.getString(R.string.thursday));
			break;
		case 5:
			setText(mContext.getString(R.string.friday));
			break;
		case 6:
			setText(mContext.getString(R.string.saturday));
			break;
		case 7:
			setText(mContext.getString(R.string.sunday));
			break;
		default:
			break;
		}
		
		// A day that is not open is green and an open day is red, the same red that setEveryday
		// uses.
		if (open==false) {
			setBackgroundColor(getResources().getColor(R.color.green));
		} else {
			setBackgroundColor(getResources().getColor(R.color.red));
		}
	}
	
	public void setEveryday() {
		setText(mContext.getString(R.string.everyday));
		setBackgroundColor(getResources().getColor(R.color.red));
	}
}
