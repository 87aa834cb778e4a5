/*
 * Inflates the selection layout for registration. The attached activity must implement
 * CookieViewListener; any other activity fails attach with a ClassCastException carrying its
 * string.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvovia.icookie.R;

/**
 * Selection step. It only shows the host's button bar with the Cancel label.
 */
public class RegisterSelectFragment extends Fragment{

    private CookieViewListener host;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_select, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs on every view creation, so the bar is reset each time this step's view is rebuilt.
		host.setButtonBar(View.VISIBLE,
				getString(R.string.cancel));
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
