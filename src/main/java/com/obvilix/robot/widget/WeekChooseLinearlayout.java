/*
 * Lays out a horizontal, centred row of day labels: addWeekTextView turns each day-number string
 * into a WeekChooseTextView with 3-pixel margins, and setEveryDay appends one all-days label.
 * Neither method clears existing children, so repeated calls add more labels.
 */
package com.obvilix.robot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class WeekChooseLinearlayout extends LinearLayout {
	
	private Context mContext;
	
	public WeekChooseLinearlayout(Context context) {
		this(context, null);
	}

	public WeekChooseLinearlayout(Context context, AttributeSet attrs) {
		this( context, attrs, 0);
	}

	public WeekChooseLinearlayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		setGravity(Gravity.CENTER);
		setOrientation(HORIZONTAL);
	}
	
	/**
	 * 初始化星期几的View
	 * @param weeks 内容为1-7，1代表星期一，7代表星期日
	 */
	public void addWeekTextView(final String[] weeks, boolean open) {
		// A null or empty array, or an empty first entry, counts as no days, and nothing is added.
		if (weeks==null || weeks.length==0) {
			return;
		} else if ("".equals(weeks[0])) {
			return;
		}
		
		for (String week : weeks) {
			WeekChooseTextView textView = new WeekChooseTextView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(3, 3, 3, 3);
			textView.setLayoutParams(lp);
			// Integer.parseInt throws NumberFormatException on a non-numeric entry; for example
			// "3" becomes the Wednesday label.
			textView.setWeek(Integer.parseInt(week), open);
			addView(textView);
		}
	}
	
	/**
	 * 添加一个表示每天的视图
	 */
	public void setEveryDay() {
		WeekChooseTextView textView = new WeekChooseTextView(mContext);
		textView.setEveryday();
		addView(textView);
	}
}
