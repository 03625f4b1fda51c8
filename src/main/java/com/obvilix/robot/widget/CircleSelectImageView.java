/*
 * Clips each draw to the largest circle centred in the view by reusing one Path, lets ImageView
 * draw the image inside that clip, then draws the ring after the clip is restored. setSelected
 * keeps its own flag, forwards it to the base view and invalidates, so the ring appears or
 * disappears on the next draw.
 */
package com.obvilix.robot.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvilix.robot.R;

/**
 * Shows its image cut to a circle; when selected, a ring is drawn round it.
 */
public class CircleSelectImageView extends ImageView {

	private final Path mClipPath = new Path();
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mSelected = false;

	public CircleSelectImageView(Context context) {
		this(context, null);
	}

	public CircleSelectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setColor(context.getResources().getColor(R.color.green));
		mRingPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public boolean getSelected() {
		return mSelected;
	}

	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
		super.setSelected(selected);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The smaller half-side, so a 100x60 view gets radius 30.
		float radius = Math.min(cx, cy);
		mClipPath.reset();
		mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (mSelected) {
			// Inset by half the stroke so the whole ring stays inside the circle: with radius 30
			// and a 6 px stroke (3 dp at density 2), the ring is drawn at 27.
			float half = mRingPaint.getStrokeWidth() / 2;
			canvas.drawCircle(cx, cy, radius - half, mRingPaint);
		}
	}
}
