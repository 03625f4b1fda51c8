/*
 * Wraps a circular selectable image and a name label, inflated from one layout, into a single
 * widget that also carries a User. Text, image and selected state pass straight to the inner
 * views; the User is only stored and returned, never shown.
 */
package com.obvilix.robot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvilix.robot.R;
import com.obvilix.robot.video.command.User;

public class WidgetPhotoView extends LinearLayout {

	private CircleSelectImageView mImageView;
	private TextView mTvUserName;
	private Context mContext;
	private User mUser;

	public WidgetPhotoView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public WidgetPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// During construction this view has no parent yet, so getParent() gives null and inflate
		// returns the layout's root unattached, ready to be added below.
		View view = inflater.inflate(R.layout.widget_photo_view,
				(ViewGroup) getParent());
		// As the only child of this horizontal layout, weight 1 gives the inflated view all spare
		// width.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		view.setLayoutParams(lp);
		mImageView = (CircleSelectImageView) view.findViewById(R.id.iv_contact);
		mTvUserName = (TextView) view.findViewById(R.id.tv_contact);
		addView(view);
	}

	public void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}

	public void setText(String text) {
		mTvUserName.setText(text);
	}
	
	public User getUser() {
		return mUser;
	}
	
	public void setUser(User user) {
		mUser = user;
	}
	
	public boolean getSelected() {
		return mImageView.getSelected();
	}
	
	@Override
	public void setSelected(boolean selected) {
		mImageView.setSelected(selected);
	}
}
