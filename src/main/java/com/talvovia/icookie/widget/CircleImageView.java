/*
 * Draws the view's image as a circle cut from a cached bitmap instead of letting ImageView draw
 * it. Setting a new image discards the cache and requests layout. onMeasure then rebuilds the
 * cache at the measured size through createCircleBitmap, and onDraw only paints that cache.
 */
package com.talvovia.icookie.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形载头像Imageview
 * 
 */
public class CircleImageView extends ImageView
{
	private Bitmap mBitmap;
	/**
	 * When true, createCircleBitmap darkens the lower part of the circle; a change shows only
	 * after the next rebuild.
	 */
	private boolean isEditView;

	public CircleImageView(Context context)
	{
		super(context);
	}
	
	public CircleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CircleImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setEditView(boolean isEditView)
	{
		this.isEditView = isEditView;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn until onMeasure has built a cache, since super.onDraw is not called.
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, null);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// The circle is rebuilt only when there is no cache or the cache's size differs from the
		// measured size.
		if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height)
		{
			BitmapDrawable drawable = (BitmapDrawable) getDrawable();
			if (drawable != null && !drawable.getBitmap().isRecycled() && width > 0 && height > 0)
				createCircleBitmap(drawable.getBitmap(), width, height);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// A null bitmap is ignored, so the current image and cache stay.
		if (bm != null)
		{
			super.setImageBitmap(bm);
			if (mBitmap != null && !mBitmap.isRecycled())
			{
				mBitmap.recycle();
				mBitmap = null;
			}
			requestLayout();
		}
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		requestLayout();
	}
	
	private void createCircleBitmap(Bitmap bitmap, int width, int height)
	{
		int top = getPaddingTop();
		// The top padding is used as the inset on every side. Example: 100 by 100 with padding 10
		// gives diameter 80, a circle of radius 40 at (50,50), and the image scaled to 80 by 80 at
		// (10,10).
		int diameter = width - top * 2;
		int left = top;
		
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawCircle(width / 2, height / 2, diameter / 2, paint);
		// SRC_IN keeps image pixels only where the circle was painted.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Bitmap temp = Bitmap.createScaledBitmap(bitmap, width - left * 2, height - top * 2, false);
		canvas.drawBitmap(temp, left, top, paint);
		// createScaledBitmap can return the source itself when the size already matches, and
		// recycling it would destroy the drawable's bitmap.
		if (temp != bitmap)
			temp.recycle();
		
		if (isEditView)
		{
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setAntiAlias(true);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			p.setColor(0x7F000000);
			p.setStyle(Paint.Style.FILL);
			// SRC_ATOP keeps the half-transparent band inside the circle. In the example above it
			// spans y 74 to 90.
			Rect rect = new Rect(left, (int) (0.74d * height), width - left, height - top);
			canvas.drawRect(rect, p);
		}
	}
}
