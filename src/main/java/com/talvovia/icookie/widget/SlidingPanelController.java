/*
 * Moves a FrameLayout panel between collapsed and open positions by changing its top margin.
 * onTouchEvent tracks a gesture that starts on the header strip across several events. A vertical
 * drag moves the panel through dragBy, release calls settle, and a tap toggles the panel. Moves
 * run as TranslateAnimations whose end listeners clear the animation and commit the final margin.
 * The panel's layout params must be FrameLayout.LayoutParams, and the constructor computes sizes
 * before placing the panel collapsed, since placement uses them.
 */
package com.talvovia.icookie.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * 自定义下滑白色框
 * 
 */
public class SlidingPanelController
{
	private Context context;
	private FrameLayout panel;

	/**
	 * Stays 0 when the system status bar dimension is not found.
	 */
	private int statusBarHeight;
	private int panelHeight;
	private int expandedTopMargin;
	private int defaultTopMargin;
	private int headerHeight;
	private int footerHeight;

	private boolean touchingHeader;
	private boolean verticalDrag;
	private boolean dragExceeded;
	private float touchDownX;
	private float touchDownY;
	private boolean hideWhenClosed;

	/**
	 * The open top margin in dp; the header and footer heights below are also in dp and are
	 * converted once in computeDimensions.
	 */
	private final float expandedHeightDp = 173.33f;
	// 头部高度
	private final float headerHeightDp = 50.0f;
	// 底部高度
	private final float footerHeightDp = 83.33f;
	// 动画时间
	private final int animationDuration = 500;
	/**
	 * Pixels of movement after which the drag direction is locked.
	 */
	private final int dragThreshold = 50;
	
	public SlidingPanelController(Context context, FrameLayout panel)
	{
		this.context = context;
		this.panel = panel;
		computeDimensions();
		placeCollapsed();
	}
	
	public boolean onTouchEvent(MotionEvent e)
	{
		boolean ret = false;
		float inPanelX = e.getX();
		float inPanelY = e.getY();

		// Cases fall through to the default result when the touch did not start on the header
		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Event y is compared with the panel top plus the status bar height, so event
				// coordinates are expected to include the status bar.
				if (panel.isShown() && ((panel.getTop() + statusBarHeight < inPanelY) && ((panel.getTop() + statusBarHeight + headerHeight) > inPanelY)))
					touchingHeader = true;

				if (touchingHeader)
				{
					touchDownX = e.getX();
					touchDownY = e.getY();
					ret = false;
					break;
				}

			case MotionEvent.ACTION_MOVE:
				if (touchingHeader)
				{
					float dx = e.getX() - touchDownX;
					float dy = e.getY() - touchDownY;

					// The direction is decided only until movement passes dragThreshold, so a drag
					// still horizontal by then never becomes vertical.
					if (!dragExceeded && (Math.abs(dx) < Math.abs(dy)))
						verticalDrag = true;

					if (Math.abs(dx) > dragThreshold || Math.abs(dy) > dragThreshold)
						dragExceeded = true;

					if (verticalDrag)
					{
						dragBy(dy);
						// Resetting the start point makes each dragBy step the change since the
						// last event.
						touchDownX = e.getX();
						touchDownY = e.getY();
					}
					ret = false;
					break;
				}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (touchingHeader)
				{
					ret = false;
					if (verticalDrag)
					{
						// This is cleared before settle because animateOpen and animateClose do
						// nothing while verticalDrag is true.
						verticalDrag = false;
						settle();
					}
					else
					{
						// A tap on the header with no vertical drag toggles the panel; a cancelled
						// gesture does not.
						if (e.getAction() == MotionEvent.ACTION_UP && panel.isShown() && ((panel.getTop() + statusBarHeight < inPanelY) && ((panel.getTop() + statusBarHeight + headerHeight) > inPanelY)))
						{
							if (isOpen())
								animateClose(0);
							else
								animateOpen(0);
						}
					}
					touchingHeader = false;
					verticalDrag = false;
					dragExceeded = false;
					touchDownX = 0;
					touchDownY = 0;
					break;
				}
			default:
				ret = true;
		}

		return ret;
	}
	
	public void open(boolean animFlag)
	{
		if (panel.getVisibility() == View.GONE)
			panel.setVisibility(View.VISIBLE);
		this.hideWhenClosed = false;
		if (animFlag && !isOpen())
			animateOpen(0);
	}
	
	public void close(boolean hide)
	{
		if (isOpen())
		{
			this.hideWhenClosed = hide;
			animateClose(0);
		}
		else if (hide)
		{
			panel.setVisibility(View.GONE);
		}
	}
	
	public boolean isOpen()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
		// Only an exact match counts, so a panel that dragBy left between positions is not open.
		return (params.topMargin == expandedTopMargin);
	}
	
	public void dragBy(float dragBy)
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
		params.topMargin += (int) (dragBy + 0.5);
		// The margin is clamped between 0 and panelHeight - headerHeight so the header stays on
		// screen.
		params.topMargin = Math.min(params.topMargin, panelHeight - headerHeight);
		if (params.topMargin < 0)
			params.topMargin = 0;
		params.height = panelHeight;
		panel.setLayoutParams(params);
	}
	
	public void settle()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
		// Example at density 2 with panelHeight 1800: header 100, footer 167, expanded 347 and
		// collapsed 1533. The midpoint is 1073, so a margin of 1200 closes and a margin of 900
		// opens.
		if (params.topMargin > expandedTopMargin + ((panelHeight - expandedTopMargin) / 2))
			animateClose(params.topMargin - expandedTopMargin);
		else
			animateOpen(defaultTopMargin - params.topMargin);
	}
	
	private void computeDimensions()
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);

		// All pixel sizes here are dp times density plus 0.5, rounded down.
		panelHeight = dm.heightPixels - statusBarHeight;
		final float scale = context.getResources().getDisplayMetrics().density; 
		headerHeight = (int) ((headerHeightDp * scale) + 0.5f);
		footerHeight = (int) ((footerHeightDp * scale) + 0.5f);
		
		expandedTopMargin = (int) ((expandedHeightDp * scale) + 0.5f);
		defaultTopMargin = panelHeight - headerHeight - footerHeight;
	}
	
	private void placeCollapsed()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
		params.topMargin = panelHeight - headerHeight - footerHeight;
		params.height = panelHeight;
		panel.setLayoutParams(params);
		panel.invalidate();
	}

	private void animateOpen(int currentDragOffset)
	{
		if ((panel.getAnimation() == null) && !verticalDrag)
		{
			// The full travel is the collapsed margin minus expandedTopMargin, 1186 in the
			// example. Subtracting the offset from settle leaves the distance from the current
			// margin, e.g. 900 - 347 = 553 upward.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
					-(panelHeight - expandedTopMargin - headerHeight - footerHeight - currentDragOffset));
			anim.setDuration(animationDuration);
			anim.setAnimationListener(expandListener);
			panel.startAnimation(anim);
		}
	}
	
	private void animateClose(int currentDragOffset)
	{
		// The animation is skipped while another is attached, which is why the end listeners clear
		// it with setAnimation(null).
		if ((panel.getAnimation() == null) && !verticalDrag)
		{
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
					panelHeight - expandedTopMargin - headerHeight - footerHeight - currentDragOffset);
			anim.setDuration(animationDuration);
			anim.setAnimationListener(collapseListener);
			panel.startAnimation(anim);
		}
	}
	
	private Animation.AnimationListener collapseListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			panel.setAnimation(null);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
			// The translation only moves the drawing, so the margin is committed here; without
			// this the panel would jump back when the animation ends.
			params.topMargin = panelHeight - headerHeight - footerHeight;
			params.height = panelHeight;
			panel.setLayoutParams(params);
			animation.cancel();
			
			if (hideWhenClosed)
				panel.setVisibility(View.GONE);
		}
	};
	
	private Animation.AnimationListener expandListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			panel.setAnimation(null);
			final float scale = context.getResources().getDisplayMetrics().density; 
			int marginValue = (int) ((expandedHeightDp * scale) + 0.5f);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
			params.topMargin = expandedTopMargin;
			Log.d("AAAA", "marginvaule = " + marginValue);
			// 全屏
			params.height = FrameLayout.LayoutParams.MATCH_PARENT;
			
			panel.setLayoutParams(params);
			animation.cancel();
		}
	};
}
