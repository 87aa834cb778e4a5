/*
 * Shows a cookie's signal strength as five bars along with the cookie's image, plus a close button
 * that asks the host to toggle its state view. Signal values enter through updateSignal, pass
 * through the handler's message queue, and are turned into a bar count drawn by showSignalLevel.
 * The views are looked up in initViews from onActivityCreated, so signal updates delivered before
 * then would find no bars.
 */
package com.talvovia.icookie.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talvovia.icookie.R;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.widget.CircleImageView;

public class CookieSignalFragment extends Fragment {

	private Button closeButton;

	private View[] signalBars;

	private CircleImageView cookieImage;
	
	private CookieFrameHost listener;

	public static CookieSignalFragment newInstance(CookieFrameHost listener) {
		CookieSignalFragment fragment = new CookieSignalFragment();
		fragment.listener = listener;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent is the listener, also when the system recreates this fragment.
		listener = (CookieFrameHost) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cookie_signal, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	/**
	 * A no-argument Handler runs handleMessage on the looper of the thread that created this
	 * fragment, so updateSignal may be called from other threads.
	 */
	private Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// For example, an RSSI of -60 is above -84 and -72 but not above -58, so level 2 is
			// chosen: bars 0 to 2 are shown and bars 3 and 4 are hidden.
			int rssi = msg.arg1;
			
			// Map the RSSI value (dBm) to the index of the highest visible signal bar
			if (rssi <= -84) {
				showSignalLevel(0);
			} else if (rssi <= -72) {
				showSignalLevel(1);
			} else if (rssi <= -58) {
				showSignalLevel(2);
			} else if (rssi <= -44) {
				showSignalLevel(3);
			} else {
				showSignalLevel(4);
			}
		}
	};
	
	/**
	 * The value travels in arg1 and is only drawn once the handler processes the message.
	 */
	public void updateSignal(int signal)
	{
		Message msg = handler.obtainMessage();
		msg.arg1 = signal;
		handler.sendMessage(msg);
	}

	public void updateCookieImage()
	{
		// Does nothing while the fragment is hidden; initViews sets the image again whenever the
		// views are created.
		if (isVisible())
		{
			if (CookieUtils.getBitmap(listener.getCookie().getAddress()) != null)
				cookieImage.setImageBitmap(CookieUtils.getBitmap(listener.getCookie().getAddress()));
			else
				cookieImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icookie_default));
		}
	}

	private void initViews() {
		
		View v = getView();
		
		signalBars = new View[5];
		
		signalBars[0] = v.findViewById(R.id.view_signal_1);
		signalBars[1] = v.findViewById(R.id.view_signal_2);
		signalBars[2] = v.findViewById(R.id.view_signal_3);
		signalBars[3] = v.findViewById(R.id.view_signal_4);
		signalBars[4] = v.findViewById(R.id.view_signal_5);

		cookieImage = (CircleImageView) v.findViewById(R.id.imageview_cookie);
		// Falls back to the default drawable when no bitmap is stored for this cookie's address.
		if (CookieUtils.getBitmap(listener.getCookie().getAddress()) != null)
			cookieImage.setImageBitmap(CookieUtils.getBitmap(listener.getCookie().getAddress()));
		else
			cookieImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icookie_default));
	    
		closeButton = (Button) v.findViewById(R.id.button_close_signal);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				listener.toggleStateView();
			}
		});
	}

	/**
	 * Level 0 still shows the first bar, so even the weakest signal shows one bar.
	 */
	private void showSignalLevel(int level)
	{
		for (int i = 0; i < signalBars.length; i++) {
			signalBars[i].setVisibility(i <= level ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
