package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.talvovia.icookie.R;

/**
 * Registration guide with two groups of device images. The nordic views ask the host for the
 * nordic reset step, and the csr views for the csr one.
 */
public class RegisterGuideFragment extends Fragment {

	private CookieViewListener host;

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_nordic_01:
			case R.id.view_nordic_02:
				host.startNordicReset();
				break;
			case R.id.view_csr_01:
			case R.id.view_csr_02:
			case R.id.view_csr_03:
			case R.id.view_csr_04:
			case R.id.view_csr_05:
				host.startCsrReset();
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_guide, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The button bar is hidden, with the Next label, every time the view is created.
		host.setButtonBar(View.GONE,
				getString(R.string.next));
		// Each id handled in the click switch must also get the listener here, or its case never
		// runs.
		getView().findViewById(R.id.view_csr_01).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_csr_02).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_csr_04).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_csr_03).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_csr_05).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_nordic_01).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_nordic_02).setOnClickListener(clickListener);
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
