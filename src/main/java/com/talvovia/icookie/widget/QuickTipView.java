/*
 * Shows a short tip, optionally with a title and one action button, and slides it in each time its
 * type is set. initViews inflates the layout into the view itself and keeps its title, message and
 * button. setQuickTipType picks the texts and visibility for the type and tags the button with it.
 * Click listeners go to the button, so one listener can read the tag to tell which tip was acted
 * on.
 */
package com.talvovia.icookie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovia.icookie.R;

/**
 * 底部提示
 * 
 */
public class QuickTipView extends RelativeLayout
{
	private TextView titleView;
	private TextView messageView;
	private Button actionButton;
	private Animation enterAnimation;

	/**
	 * The last type set; null until setQuickTipType is first called.
	 */
	private QuickTipType quickTipType;
	
	/**
	 * Each constant has its own case in setQuickTipType, which selects its strings and which parts
	 * show.
	 */
	public enum QuickTipType
	{
		CONNECTED,
		DISCONNECTED,
		PUTLOSTCOOKIE,
		DELETELOSTCOOKIE,
		IMMEDIATE_ALERT,
		ERROR_COOKIE,
		ERROR_DEVICE,
		COOKIENAME,
		COOKIEIMAGE,
		COOKIEALARM,
		COOKIECALL,
		COOKIESIGNAL,
		INSILENTZONE,
		USESILENTZONE
	}
	
	public QuickTipView(Context context)
	{
		super(context);
		initViews();
	}
	
	public QuickTipView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}
	
	public QuickTipView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}

	public void setQuickTipType(QuickTipType quickTipType)
	{
		this.quickTipType = quickTipType;
		// The tag lets the listener passed to setOnClickListener read the tip type from the
		// clicked view.
		actionButton.setTag(this.quickTipType);
		// The type must not be null, because a switch on a null enum throws NullPointerException.
		switch (this.quickTipType)
		{
			case CONNECTED:
				// Every case sets the visibility of both the title and the button, because the
				// same view is reused across types and would otherwise keep the previous type's
				// layout. Hidden parts keep their old text.
				titleView.setVisibility(View.GONE);
				messageView.setText(R.string.cookie_app_connect);
				actionButton.setVisibility(View.GONE);
				break;
				
			case DISCONNECTED:
				titleView.setVisibility(View.GONE);
				messageView.setText(R.string.cookie_app_link_loss_intro);
				// DISCONNECTED shows the action button with the tab_alarm_off string but no title.
				actionButton.setText(R.string.tab_alarm_off);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case ERROR_COOKIE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.quicktip_reboot);
				messageView.setText(R.string.quicktip_reboot_description);
				actionButton.setVisibility(View.GONE);
				break;
				
			case ERROR_DEVICE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.quicktip_register);
				messageView.setText(R.string.quicktip_register_description);
				actionButton.setText(R.string.quicktip_register_button);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case PUTLOSTCOOKIE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.quicktip_cookienet_title);
				messageView.setText(R.string.quicktip_cookienet_description);
				actionButton.setText(R.string.quicktip_cookienet_request);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case DELETELOSTCOOKIE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.quicktip_finding_title);
				messageView.setText(R.string.quicktip_finding_description);
				actionButton.setText(R.string.quicktip_cookienet_cancel);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case COOKIENAME:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.cookie_name_register);
				messageView.setText(R.string.cookie_name_add);
				actionButton.setText(R.string.cookie_info_straight);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case COOKIEIMAGE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.cookie_photo_register);
				messageView.setText(R.string.cookie_photo_register_request);
				actionButton.setText(R.string.cookie_info_straight);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case COOKIEALARM:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.cookie_alarm_off);
				messageView.setText(R.string.cookie_alarm_intro);
				actionButton.setText(R.string.cookie_info_straight);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case COOKIECALL:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.cookie_call_intro);
				messageView.setText(R.string.cookie_call_intro_detail);
				actionButton.setVisibility(View.GONE);
				break;
				
			case COOKIESIGNAL:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.signal_strength);
				messageView.setText(R.string.cookie_device_signal_strength_detail);
				actionButton.setVisibility(View.GONE);
				break;
				
			case IMMEDIATE_ALERT:
				titleView.setVisibility(View.GONE);
				messageView.setText(R.string.quicktip_call);
				actionButton.setVisibility(View.GONE);
				break;
				
			case INSILENTZONE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.current_alarm_none_area);
				messageView.setText(R.string.none_alarm_area_intro);
				actionButton.setText(R.string.none_alarm_area_straight);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			case USESILENTZONE:
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.safe_zone_use_intro);
				messageView.setText(R.string.safe_zone_use_intro_detail);
				actionButton.setText(R.string.none_alarm_area_straight);
				actionButton.setVisibility(View.VISIBLE);
				break;
				
			// This is reached only by a constant without its own case. The previous texts then
			// stay while the animation still plays.
			default:
				break;
		}
		
		// Clearing first restarts the slide-in even if an earlier one is still running.
		this.clearAnimation();
		this.startAnimation(enterAnimation);
	}

	public QuickTipType getQuickTipType()
	{
		return quickTipType;
	}
	
	/**
	 * Listeners are attached to the action button rather than this layout, so taps elsewhere on
	 * the tip are not reported.
	 */
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		actionButton.setOnClickListener(l);
	}
	
	private void initViews()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout adds the inflated children directly, which lets the
		// findViewById calls below find them.
		inflater.inflate(R.layout.view_quicktip, this, true);
		titleView = (TextView) findViewById(R.id.textview_title);
		messageView = (TextView) (findViewById(R.id.textview_message));
		actionButton = (Button) findViewById(R.id.button_action);
		enterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
	}
}
