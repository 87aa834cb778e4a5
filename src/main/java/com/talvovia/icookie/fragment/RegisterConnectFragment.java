/*
 * Connect step of registration: when its view is created it starts the bounce animation, hides the
 * host's button bar and asks the host to connect the selected cookie. The host later calls
 * showConnecting or stopAnimation. Both act only while the fragment is visible, since the views
 * they touch are bound in onActivityCreated.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talvovia.icookie.R;

public class RegisterConnectFragment extends Fragment {

	private CookieViewListener host;
	
	private View cookieView;
	
	private TextView statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_connect, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cookieView = getView().findViewById(R.id.view_cookie);
		cookieView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.bounce));
		statusText = (TextView) getView().findViewById(R.id.textview_status);
		// Runs on every view creation: the button bar is hidden, then the selected cookie connects.
		host.setButtonBar(View.GONE, "");
		host.connectSelectedCookie();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The attached activity must implement CookieViewListener, or attach fails with a
			// ClassCastException.
			host = (CookieViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	public void showConnecting(){
		if(isVisible()){
			cookieView.clearAnimation();
			statusText.setText(R.string.connection);
		}
	}
	
	public void stopAnimation(){
		if(isVisible()){
			cookieView.clearAnimation();
		}
	}

}
