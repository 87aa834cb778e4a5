/*
 * Inflates a fixed layout and adds it as one child filling this RelativeLayout; there is no
 * sliding logic here.
 */
package com.talvovia.icookie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvovia.icookie.R;

/**
 * 
 * 水平滑动的自定义view
 * 
 */
public class SlideHorizontalView extends RelativeLayout
{
	private Context context	=	null;
	private View contentView = null;
	
	public SlideHorizontalView(Context context)
	{
		super(context);
		initView(context);
	}
	
	public SlideHorizontalView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	public void initView(Context context)
	{
		this.context	=	context;
		LayoutInflater inflater	=	(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating without attaching and then adding with MATCH_PARENT params makes the content
		// fill this view whatever its layout root declares. Each call adds another copy.
		contentView	=	inflater.inflate(R.layout.view_slide_horizontal, this, false);
		RelativeLayout.LayoutParams layoutParams	=	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.addView(contentView, layoutParams);
	}
	
}
