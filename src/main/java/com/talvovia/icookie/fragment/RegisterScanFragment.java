/*
 * Scan step of registration: each time its view is created, it shows the host's button bar and
 * asks the host to start scanning. The attached activity must implement CookieViewListener.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvovia.icookie.R;

public class RegisterScanFragment extends Fragment{
	
	private CookieViewListener host;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_scan, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The label is reported before startScan, so the host shows Cancel while connecting.
		host.setButtonBar(View.VISIBLE,
				getString(R.string.cancel));
		host.startScan();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any other activity fails here with a ClassCastException carrying its string.
			host = (CookieViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

}
