package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talvovia.icookie.R;

/**
 * Reset step that animates the reset pin and lets the user open the shop page.
 */
public class RegisterResetFragment extends Fragment{
	
	private CookieViewListener host;
	
	private TextView resetText;
	
	private View pinView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_reset, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The button bar shows the Next label before the views are set up.
		host.setButtonBar(View.VISIBLE,
				getString(R.string.next));
		pinView = getView().findViewById(R.id.img_reset_pin);
		pinView.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.move_cookie_reset));
		resetText = (TextView) getView().findViewById(R.id.cookie_reset);
		resetText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the reset text asks the host to open the shop page.
				host.openShop();
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			host = (CookieViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

}
