/*
 * Shows extra per-device settings: location use, direct map view, the silent-zone count and, for
 * devices whose name CookieUtils.isCookieName accepts, the transmit power. The toggles write
 * straight to CookieDatabase. The silent-zone screen returns through request 9401, after which the
 * host reloads and the view is redrawn. Transmit power is read and written through the host's
 * service, and setTxPowerLevel closes the progress dialog and updates the label. Tapping the left
 * and right areas in a set pattern toggles debug logging.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.PrefsHelper;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.LocationInfoActivity;
import com.talvovia.icookie.activity.SilentZoneActivity;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.GeofenceData;
import com.talvovia.icookie.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class InfoFragment extends Fragment {

	private View txPowerControl;
	private RelativeLayout txPowerLayout;
	private ToggleButton useLocationToggle;
	private Switch directMapSwitch;
	private TextView txPowerText;
	private TextView silentZoneText;
	
	private CookieSessionHost host;
	private CookieDevice device;
	private CookieDatabase store;
	private LoadingDialog loadingDialog;
	/**
	 * Labels for levels 1 to 4; level n is shown as txPowerLabels[n - 1].
	 */
	CharSequence[] txPowerLabels;

	/**
	 * Last level given to setTxPowerLevel, with a negative value replaced by 1 once the label is
	 * drawn.
	 */
	private int txPowerLevel;
	/**
	 * Level picked in the open dialog but not yet confirmed.
	 */
	private int pendingTxPower;
	
	private Pattern logPattern;
	private String keyBuffer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Matches exactly "lrlrlr": three left-then-right pairs and nothing else in the buffer.
		logPattern = Pattern.compile("(lr){3}");
		keyBuffer = "";
		
		txPowerLabels = new CharSequence[4];
		txPowerLabels[0] = getString(R.string.txpower_01);
		txPowerLabels[1] = getString(R.string.txpower_02);
		txPowerLabels[2] = getString(R.string.txpower_03);
		txPowerLabels[3] = getString(R.string.txpower_04);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info_addifun, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		txPowerControl = getView().findViewById(R.id.layout_txpower_control);
		
		txPowerLayout = (RelativeLayout) getView().findViewById(R.id.layout_txpower);
		txPowerLayout.setOnClickListener(clickListener);

		txPowerText = (TextView) getView().findViewById(R.id.text_txpower);
		silentZoneText = (TextView) getView().findViewById(R.id.text_silentzone);
		
		useLocationToggle = (ToggleButton) getView().findViewById(R.id.btn_use_location);
		directMapSwitch = (Switch) getView().findViewById(R.id.switch_view_map_direct);
		useLocationToggle.setOnClickListener(clickListener);
		directMapSwitch.setOnClickListener(clickListener);
		
		getView().findViewById(R.id.lin_prev_alarm_area).setOnClickListener(clickListener);
		getView().findViewById(R.id.rel_view_history).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_left).setOnClickListener(clickListener);
		getView().findViewById(R.id.view_right).setOnClickListener(clickListener);

		store = CookieDatabase.getInstance(getActivity());
		// With init false, only the toggles and zone count are drawn, and no transmit-power read
		// is started.
		refreshView(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			host = (CookieSessionHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// On return from the silent-zone screen, whatever the result code, the host reloads and
		// the view is redrawn so the zone count shows any edits.
		case 9401:
			host.reloadCookie();
			refreshView(false);
			break;
		default:
			break;
		}
	}

	/**
	 * loadingDialog must already have been opened by a read or write before this is called. The
	 * label update goes through runOnUiThread, so the caller may be on another thread.
	 */
	public void setTxPowerLevel(final String address, final int level) {
		loadingDialog.dismiss();
		
		txPowerLevel = level;

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A negative level means the device does not support changing it
				txPowerLayout.setEnabled(txPowerLevel >= 0);
				
				// For example, level -1 disables the row, sets txPowerLevel to 1 and shows the
				// first label; level 3 shows txPowerLabels[2].
				if (txPowerLevel < 0) {
					txPowerLevel = 1;
				}
				
				txPowerText.setText(txPowerLabels[txPowerLevel - 1]);
			}
		});
	}
	
	/**
	 * When init is true, the transmit-power row is hidden for names that isCookieName rejects. For
	 * accepted devices, a read starts only while connected, otherwise the row is disabled.
	 */
	public void refreshView(boolean init) {
		device = host.getCookie();
		useLocationToggle.setChecked(device.isLocationUse());
		directMapSwitch.setChecked(device.isShowMapUse());
		
		ArrayList<GeofenceData> zones = store.getGeofences(device.getAddress());
		// A null zone list is shown as a count of 0.
		if (zones == null) {
			silentZoneText.setText(getResources().getString(R.string.silentzone_count, 0));
		} else {
			silentZoneText.setText(getResources().getString(R.string.silentzone_count, zones.size()));
		}
		
		if (init) {
			if (CookieUtils.isCookieName(device.getDeviceName())) {
				txPowerControl.setVisibility(View.VISIBLE);
				
				if (device.isConnected()) {
					loadingDialog = LoadingDialog.showProgress(getActivity(), "");
					host.getService().readTxPower(device.getAddress());
				} else {
					txPowerLayout.setEnabled(false);
				}
			} else {
				txPowerControl.setVisibility(View.GONE);
			}
		}
	}
	
	// Tapping left and right alternately three times toggles debug logging
	private void checkKeySequence() {
		// For example, taps l, r, l, r, l, r build "lrlrlr" and flip Enable_Log. A 6-character
		// buffer is kept, so the next tap makes 7 characters and clears it. A sequence that starts
		// wrong clears only after its seventh character.
		if (logPattern.matcher(keyBuffer).matches()) {
			PrefsHelper prefs = new PrefsHelper(getActivity());
			// The stored preference is inverted, saved and applied to CookieLogger at once, so
			// each match flips logging.
			boolean logEnabled = !prefs.getBoolean("Enable_Log");
			prefs.setBoolean("Enable_Log", logEnabled);
			Toast.makeText(getActivity(), "Enable : " + logEnabled, Toast.LENGTH_SHORT).show();
			
			CookieLogger.setEnabled(logEnabled);
			CookieLogger.error(CookieLogger.LogTag.UPDATE, "Enable : " + logEnabled);
		}
		
		if (keyBuffer.length() > 6) {
			keyBuffer = "";
		}
	}
	
	private void showTxPowerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.txpower_title)
		.setSingleChoiceItems(txPowerLabels, txPowerLevel - 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selected) {
				pendingTxPower = selected + 1;
			}
		}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Writes only when the level changed. The progress dialog opened here stays up
				// until setTxPowerLevel is next called.
				if (txPowerLevel != pendingTxPower) {
					loadingDialog = LoadingDialog.showProgress(getActivity(), "");
					host.getService().writeTxPower(device.getAddress(), pendingTxPower);
				}
			}
		}).setNegativeButton(R.string.cancel, null);
		
		// Reset before the dialog shows, so confirming without picking equals txPowerLevel and
		// sends nothing.
		pendingTxPower = txPowerLevel;
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_txpower:
				showTxPowerDialog();
				break;
			case R.id.btn_use_location:
				// Written straight to the store without a reload, so the device field keeps the
				// old value until the next refreshView.
				store.setLocationUse(host.getCookie().getAddress(),
						useLocationToggle.isChecked());
				break;
			case R.id.lin_prev_alarm_area:
				Intent i = new Intent(getActivity(),
						SilentZoneActivity.class);
				// The result comes back as 9401 in onActivityResult.
				i.putExtra("Extra_Address", device.getAddress());
				startActivityForResult(i,
						9401);
				break;
			case R.id.rel_view_history:
				Intent intent = new Intent(getActivity(),
						LocationInfoActivity.class);
				intent.putExtra("Extra_Address", host
						.getCookie().getAddress());
				startActivity(intent);
				break;
			case R.id.switch_view_map_direct:
				store.setShowMapUse(host.getCookie().getAddress(), directMapSwitch.isChecked());
				break;
			case R.id.view_left:
				keyBuffer += "l";
				checkKeySequence();
				break;
			case R.id.view_right:
				keyBuffer += "r";
				checkKeySequence();
				break;
			}
		}
	};
}
