/*
 * Draws a row of page dots with one filled dot marking the current page. The page count, current
 * page and scroll offset are pushed in from outside. onDraw places the dots at a fixed spacing,
 * centred by default, and slides the filled dot by the offset unless snapping. onMeasure sizes the
 * view to that row when its size is not exact.
 */
package com.talvovia.icookie.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvovia.icookie.R;

/**
 * 自定义页面导航指示图
 * 
 */
public class CirclePageIndicator extends View
{
	private Paint pagePaint;
	private Paint strokePaint;
	private Paint fillPaint;

	private boolean centered = true;
	private float radius;
	private float spacing;
	private int pageCount;
	private int currentPage;
	private float positionOffset;
	private boolean snap;
	private int snapIndex;
	
	public CirclePageIndicator(Context context)
	{
		this(context, null);
	}
	
	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(getResources().getColor(R.color.circle_indicator_normal));
		pagePaint.setAntiAlias(true);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(getResources().getColor(R.color.circle_indicator_selected));
		fillPaint.setAntiAlias(true);

		radius = getResources().getDimensionPixelSize(R.dimen.circle_indicator_radius);
		// The dimension read as radius acts as a diameter: spacing adds its full value to the gap,
		// and only then is it halved. Example: 8 px with a 6 px gap gives spacing 14 and radius 4.
		spacing = getResources().getDimensionPixelSize(R.dimen.circle_indicator_space) + radius;
		radius /= 2;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (pageCount == 0)
			return;

		int W = getWidth();
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();

		float dY = paddingTop + radius;
		float dX = paddingLeft + radius;
		float iconWidth = pageCount * spacing;

		// Example: width 100, no padding, 3 pages, spacing 14, radius 4 gives a row of 42 and dX =
		// 4 + 50 - 21 = 33, so dots sit at 33, 47 and 61.
		if (centered)
			dX += (W - paddingLeft - paddingRight) / 2f - (iconWidth / 2f);

		float strokeThickness = strokePaint.getStrokeWidth();
		float effectiveRadius = radius;
		// The fill shrinks by half the stroke width so the outline stays within radius.
		if (strokeThickness > 0)
			effectiveRadius -= strokeThickness / 2f;

		for (int iLoop = 0; iLoop < pageCount; iLoop++)
		{
			float drawLong = dX + (iLoop * spacing);
			if (pagePaint.getAlpha() > 0)
				canvas.drawCircle(drawLong, dY, effectiveRadius, pagePaint);

			// effectiveRadius differs from radius only when a stroke width is set, so outlines are
			// drawn only then.
			if (effectiveRadius != radius)
				canvas.drawCircle(drawLong, dY, radius, strokePaint);
		}

		// With snap on, the dot jumps between whole pages at snapIndex. Otherwise it slides by
		// positionOffset, and 0.5 puts it halfway to the next page.
		float cx = snap ? snapIndex * spacing : currentPage * spacing;
		if (!snap)
			cx += positionOffset * spacing;
		canvas.drawCircle(dX + cx, dY, radius, fillPaint);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec)
	{
		int ret = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int width = MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.EXACTLY)
		{
			ret = width;
		}
		else
		{
			// Without an exact size, the width is the row onDraw centres, one spacing per page,
			// plus padding and 1 px. Example: 3 pages at spacing 14 give 42 + 1 = 43 px. AT_MOST
			// caps this at the offered size.
			ret = (int) (getPaddingLeft() + getPaddingRight() + pageCount * spacing + 1);
			if (mode == MeasureSpec.AT_MOST)
				ret = Math.min(ret, width);
		}

		return ret;
	}

	private int measureHeight(int measureSpec)
	{
		int ret = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int height = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY)
		{
			ret = height;
		}
		else
		{
			// Example: radius 4 with no padding gives 9 px.
			ret = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
			if (mode == MeasureSpec.AT_MOST)
				ret = Math.min(ret, height);
		}

		return ret;
	}

	public void setCentered(boolean centered)
	{
		this.centered = centered;
		invalidate();
	}

	public void setPageColor(int pageColor)
	{
		pagePaint.setColor(pageColor);
		invalidate();
	}

	public int getPageColor()
	{
		return pagePaint.getColor();
	}

	public void setFillColor(int fillColor)
	{
		fillPaint.setColor(fillColor);
		invalidate();
	}

	public int getFillColor()
	{
		return fillPaint.getColor();
	}

	public void setStrokeColor(int strokeColor)
	{
		strokePaint.setColor(strokeColor);
		invalidate();
	}

	public int getStrokeColor()
	{
		return strokePaint.getColor();
	}

	public void setStrokeWidth(float strokeWidth)
	{
		strokePaint.setStrokeWidth(strokeWidth);
		invalidate();
	}

	public float getStrokeWidth()
	{
		return strokePaint.getStrokeWidth();
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
		invalidate();
	}

	public float getRadius()
	{
		return radius;
	}

	public void setSnap(boolean snap)
	{
		this.snap = snap;
		invalidate();
	}

	public void setPageCount(int count)
	{
		// This requests no redraw itself; setCurrentPage and setPositionOffset do.
		pageCount = count;
		positionOffset = 0;
	}

	public void setPositionOffset(float positionOffset)
	{
		this.positionOffset = positionOffset;
		invalidate();
	}
	
	public void setCurrentPage(int currentPage)
	{
		// Resetting the offset keeps a leftover fraction from pushing the dot past the new page.
		this.currentPage = currentPage;
		setPositionOffset(0);
	}
}
