/*
 * Lets the user choose which disconnect alarms a paired device uses, how long the device waits
 * before it alarms, which sounds the app plays and how calls are signalled. Every change follows
 * the same cycle. The new value is written to CookieDatabase, and for the device-side alarm also
 * to the device through the host's service. The host is then asked to reload its cookie, and all
 * views are redrawn from host.getCookie() in refreshAlarmViews. The attached activity must
 * implement CookieSessionHost. Sound choices go out to AlarmSoundActivity and come back through
 * onActivityResult, keyed by request code.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.AlarmSoundActivity;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AlarmTimeout;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.widget.LoadingDialog;

/**
 * Alarm settings for the current device. The four radio buttons stand for the two flags isLinkLossOn
 * and isAppLinkLossOn.
 */
public class AlarmFragment extends Fragment {

	private RadioGroup alarmRadioGroup;
	private RadioButton noneRadio;
	private RadioButton cookieRadio;
	private RadioButton appRadio;
	private RadioButton allRadio;
	private RelativeLayout alarmTimeLayout;
	private TextView alarmTimeText;
	private TextView callAlertText;
	private TextView guideText;
	private ToggleButton appAlarmToggle;
	private RelativeLayout conAlarmSoundLayout;
	private RelativeLayout alarmSoundLayout;
	private TextView appConnectText;
	private TextView appDisconnectText;
	/**
	 * Both dialogs are kept in fields because their item listeners are built before create()
	 * returns and must dismiss the dialog after a choice.
	 */
	private AlertDialog alarmTimeDialog;
	private AlertDialog callAlertDialog;
	/**
	 * Opened by saveAlarmState while the device write runs and closed only through
	 * dismissLoadingDialog.
	 */
	private LoadingDialog loadingDialog;

	private CookieSessionHost host;
	/**
	 * Snapshot from host.getCookie(), replaced on each refreshAlarmViews. The click handlers read
	 * its address and sounds, so it is only as fresh as the last refresh.
	 */
	private CookieDevice device;
	private CookieDatabase store;

	/**
	 * True when the stored timeout is S30, and set again on each refresh. Being a boxed Boolean,
	 * it stays null until refreshAlarmViews has run once, and saveAlarmState(true) or the time
	 * dialog would fail on unboxing before then.
	 */
	private Boolean cookieLongTime;
	CharSequence[] callAlertLabels;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Indexed by getAppCallType(), so the stored call type must stay in the range 0 to 2.
		callAlertLabels = new CharSequence[3];
		callAlertLabels[0] = getString(R.string.call_alert_sound);
		callAlertLabels[1] = getString(R.string.call_alert_vibrate);
		callAlertLabels[2] = getString(R.string.call_alert_all);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info_alarm, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// bindViews must come before refreshAlarmViews, which writes into the bound views and sets
		// device and cookieLongTime, the values the click listeners depend on.
		store = CookieDatabase.getInstance(getActivity());

		bindViews();

		refreshAlarmViews();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with only the activity's text, so attaching to an activity
			// that is not a CookieSessionHost fails here rather than on first use of host.
			host = (CookieSessionHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 9301 is the connect-sound picker started from lin_con_alarm_sound, and its
		// Extra_Alarm_Sound string is stored as the connect sound. A result other than RESULT_OK
		// leaves the stored sound unchanged.
		case 9301:
			if (resultCode == Activity.RESULT_OK) {
				String resId = data.getStringExtra("Extra_Alarm_Sound");
				store.setAppConnectAlarm(device.getAddress(), resId);

				host.reloadCookie();
				refreshAlarmViews();
			}
			break;
		// 9302 is the disconnect-sound picker started from lin_alarm_sound. It uses the same extra
		// key, and the value is stored as the app link-loss sound.
		case 9302:
			if (resultCode == Activity.RESULT_OK) {
				String resId = data.getStringExtra("Extra_Alarm_Sound");
				store.setAppLinkLossAlarm(device.getAddress(), resId);

				host.reloadCookie();
				refreshAlarmViews();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mapping of the flags isLinkLossOn/isAppLinkLossOn: both set gives "all", only the first gives
	 * "cookie", only the second gives "app", neither gives "none". The time row is enabled only
	 * when the cookie alarm is on, and the sound row only when the app alarm is on.
	 */
	private void refreshAlarmViews() {
		device = host.getCookie();
		boolean cookie = device.isLinkLossOn();
		boolean app = device.isAppLinkLossOn();

		// All four buttons are reset to enabled and normal style first, so the branch below only
		// marks the selected one. Without the reset, a previously selected button would stay
		// disabled.
		noneRadio.setEnabled(true);
		cookieRadio.setEnabled(true);
		appRadio.setEnabled(true);
		allRadio.setEnabled(true);
		
		noneRadio.setTextAppearance(getActivity(), R.style.alarm_normal);
		cookieRadio.setTextAppearance(getActivity(), R.style.alarm_normal);
		appRadio.setTextAppearance(getActivity(), R.style.alarm_normal);
		allRadio.setTextAppearance(getActivity(), R.style.alarm_normal);
		
		// The selected option is disabled and highlighted
		if (cookie) {
			if (app) {
				alarmRadioGroup.check(R.id.radio_alarm_all);
				allRadio.setEnabled(false);
				allRadio.setTextAppearance(getActivity(), R.style.alarm_select);
				alarmTimeLayout.setEnabled(true);
				alarmSoundLayout.setEnabled(true);
			} else {
				alarmRadioGroup.check(R.id.radio_alarm_cookie);
				cookieRadio.setEnabled(false);
				cookieRadio.setTextAppearance(getActivity(), R.style.alarm_select);
				alarmTimeLayout.setEnabled(true);
				alarmSoundLayout.setEnabled(false);
			}
		} else {
			if (app) {
				alarmRadioGroup.check(R.id.radio_alarm_app);
				appRadio.setEnabled(false);
				appRadio.setTextAppearance(getActivity(), R.style.alarm_select);
				alarmTimeLayout.setEnabled(false);
				alarmSoundLayout.setEnabled(true);
			} else {
				alarmRadioGroup.check(R.id.radio_alarm_none);
				noneRadio.setEnabled(false);
				noneRadio.setTextAppearance(getActivity(), R.style.alarm_select);
				alarmTimeLayout.setEnabled(false);
				alarmSoundLayout.setEnabled(false);
			}
		}

		// Any stored timeout other than S30, including null or OFF, is shown as 5 seconds. For
		// example, "s30" matches case-insensitively and shows 30.
		alarmTimeText.setText(AlarmTimeout.S30.name().equalsIgnoreCase(
				device.getLinkLossTimeout()) ? getResources().getString(R.string.alarm_time, 30) : getResources().getString(R.string.alarm_time, 5));
		
		cookieLongTime = AlarmTimeout.S30.name().equalsIgnoreCase(
				device.getLinkLossTimeout());

		// The connect toggle and its sound row both follow isAppConnectOn.
		appAlarmToggle.setChecked(device.isAppConnectOn());
		conAlarmSoundLayout.setEnabled(device.isAppConnectOn());
		
		AlarmSoundService soundService = AlarmSoundService.getInstance(getActivity());
		// While an alarm is off, its row shows the Sound_No title instead of the stored sound. The
		// stored sound is kept and shown again once the alarm is switched back on.
		appConnectText.setText(soundService.getSoundTitleResId(device.isAppConnectOn() ? device
				.getAppConnectSound() : "Sound_No"));

		appDisconnectText.setText(soundService
				.getSoundTitleResId(device.isAppLinkLossOn() ? device
						.getAppLinkLossSound() : "Sound_No"));

		callAlertText.setText(callAlertLabels[device.getAppCallType()]);
	}

	/**
	 * Closes the progress dialog opened by saveAlarmState, if one was opened. With none opened it
	 * does nothing.
	 */
	public void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Needs getView(), so it can only run after onCreateView has returned the layout. The
	 * clickable rows, the toggle and all four radio buttons share clickListener, which dispatches
	 * on view id.
	 */
	private void bindViews() {
		alarmRadioGroup = (RadioGroup) getView().findViewById(R.id.radio_discon_alarm);
		noneRadio = (RadioButton) getView().findViewById(R.id.radio_alarm_none);
		cookieRadio = (RadioButton) getView().findViewById(R.id.radio_alarm_cookie);
		appRadio = (RadioButton) getView().findViewById(R.id.radio_alarm_app);
		allRadio = (RadioButton) getView().findViewById(R.id.radio_alarm_all);

		appConnectText = (TextView) getView().findViewById(R.id.text_app_alarm_connect);
		appDisconnectText = (TextView) getView().findViewById(R.id.text_app_alarm_disconnect);
		
		alarmTimeLayout = (RelativeLayout) getView().findViewById(R.id.lin_alarm_time);
		alarmTimeLayout.setOnClickListener(clickListener);
		alarmTimeText = (TextView) getView().findViewById(R.id.text_cookie_alarm_time);
		
		callAlertText = (TextView) getView().findViewById(R.id.text_call_alert);
		guideText = (TextView) getView().findViewById(R.id.textview_guide);
		String guide = getString(R.string.call_alert_desc);
		String guideDetail = getString(R.string.call_alert_desc_emphasis);
		// Shows call_alert_desc with its call_alert_desc_emphasis substring drawn in the emphasis
		// color.
		CharSequence spannedDesc = MediaUtils.colorizeSubstring(guide, guideDetail, getResources().getColor(R.color.text_emphasis));
		guideText.setText(spannedDesc);

		alarmSoundLayout = (RelativeLayout) getView().findViewById(R.id.lin_alarm_sound);
		alarmSoundLayout.setOnClickListener(clickListener);
		appAlarmToggle = (ToggleButton) getView().findViewById(R.id.btn_use_app_alarm);
		appAlarmToggle.setOnClickListener(clickListener);
		conAlarmSoundLayout = (RelativeLayout) getView().findViewById(R.id.lin_con_alarm_sound);
		conAlarmSoundLayout.setOnClickListener(clickListener);
		
		getView().findViewById(R.id.lin_call_alert).setOnClickListener(clickListener);
		getView().findViewById(R.id.radio_alarm_none).setOnClickListener(clickListener);
		getView().findViewById(R.id.radio_alarm_cookie).setOnClickListener(clickListener);
		getView().findViewById(R.id.radio_alarm_app).setOnClickListener(clickListener);
		getView().findViewById(R.id.radio_alarm_all).setOnClickListener(clickListener);
	}

	/**
	 * Sends the device-side alarm setting as an AlarmTimeout ordinal: S30 or S5 by cookieLongTime
	 * when cookieUse is true, and OFF otherwise. For example, cookieUse true with cookieLongTime
	 * false sends S5.ordinal(). The write is not awaited, so callers go on storing flags and
	 * refreshing at once.
	 */
	private void saveAlarmState(boolean cookieUse) {
		loadingDialog = LoadingDialog.showProgress(getActivity(), "");
		if (cookieUse) {
			host.getService().writeLinkLossAlert(device.getAddress(), cookieLongTime ? AlarmTimeout.S30.ordinal() : AlarmTimeout.S5.ordinal());
		} else {
			host.getService().writeLinkLossAlert(device.getAddress(), AlarmTimeout.OFF.ordinal());
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Each option writes the device timeout, stores both flags, calls reloadCookie() and then
			// refreshes from host.getCookie(), in that order.
			case R.id.radio_alarm_none :
				// "none" and "app" both send OFF, because the device-side alarm is off in both
				// cases, and the app flag is only stored locally. "cookie" and "all" send the
				// current timeout.
				saveAlarmState(false);
				store.setLinkLossUse(device.getAddress(), false);
				store.setAppLinkLossUse(device.getAddress(), false);	
				host.reloadCookie();
				refreshAlarmViews();
				break;
			case R.id.radio_alarm_cookie :
				saveAlarmState(true);
				store.setLinkLossUse(device.getAddress(), true);
				store.setAppLinkLossUse(device.getAddress(), false);
				host.reloadCookie();
				refreshAlarmViews();
				break;
			case R.id.radio_alarm_app :
				saveAlarmState(false);
				store.setLinkLossUse(device.getAddress(), false);
				store.setAppLinkLossUse(device.getAddress(), true);	
				host.reloadCookie();
				refreshAlarmViews();
				break;
			case R.id.radio_alarm_all :
				saveAlarmState(true);
				store.setLinkLossUse(device.getAddress(), true);
				store.setAppLinkLossUse(device.getAddress(), true);	
				host.reloadCookie();
				refreshAlarmViews();
				break;
			case R.id.lin_alarm_time:
				// The order is fixed: index 0 is 5 seconds and index 1 is 30 seconds. Both the
				// preselection and the which test below depend on it.
				CharSequence[] labels = new CharSequence[] {
						getResources().getString(R.string.alarm_time, 5),
						getResources().getString(R.string.alarm_time, 30) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity())
						.setTitle(R.string.cookie_alarm_time)
						.setSingleChoiceItems(labels,
								cookieLongTime ? 1 : 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											cookieLongTime = false;
										} else {
											cookieLongTime = true;
										}

										// The new timeout is stored even while the cookie alarm is
										// off. It reaches the device only if "cookie" or "all" is
										// checked, otherwise OFF is sent again. For example, with
										// "app" checked and 30 chosen, the store gets S30 and the
										// device gets OFF.
										store.setLinkLossAlarm(
												device.getAddress(),
												cookieLongTime ? AlarmTimeout.S30
														: AlarmTimeout.S5);
										
										int checkedId = alarmRadioGroup.getCheckedRadioButtonId();
										boolean cookieActive = checkedId == R.id.radio_alarm_cookie
												|| checkedId == R.id.radio_alarm_all;
										saveAlarmState(cookieActive);
										host.reloadCookie();
										refreshAlarmViews();
										// Choosing a single-choice item does not close an
										// AlertDialog by itself, so it is dismissed here.
										alarmTimeDialog.dismiss();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										alarmTimeDialog.dismiss();
									}
								});

				alarmTimeDialog = builder.create();
				alarmTimeDialog.show();
				break;
			case R.id.lin_alarm_sound:
				Intent i = new Intent(getActivity(), AlarmSoundActivity.class);
				// The current sound goes out under the same extra key that onActivityResult reads
				// the result from, with request code 9302.
				i.putExtra("Extra_Alarm_Sound", device.getAppLinkLossSound());
				startActivityForResult(i, 9302);
				break;
			// The toggle's checked state has already flipped when the click arrives, so
			// isChecked() is the new value.
			case R.id.btn_use_app_alarm:
				store.setAppConnectUse(device.getAddress(), appAlarmToggle.isChecked());
				host.reloadCookie();
				refreshAlarmViews();
				break;
			case R.id.lin_con_alarm_sound:
				// Opens the picker only while the connect alarm is on, matching the enabled state
				// that refreshAlarmViews sets on this row.
				if (device.isAppConnectOn()) {
					Intent i2 = new Intent(getActivity(), AlarmSoundActivity.class);
					i2.putExtra("Extra_Alarm_Sound", device.getAppConnectSound());
					startActivityForResult(i2, 9301);
				}
				break;
			case R.id.lin_call_alert :
				// The preselected position is the stored call type, so it must be 0 to 2 to index
				// callAlertLabels.
				callAlertDialog = new AlertDialog.Builder(
						getActivity())
				.setTitle(R.string.call_alert_title)
				.setSingleChoiceItems(callAlertLabels,
						device.getAppCallType(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The position 0 to 2 is stored. The label and the preselection
								// are read back through getAppCallType().
								store.setAppCallType(device.getAddress(), which);
								host.reloadCookie();
								refreshAlarmViews();
								callAlertDialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										callAlertDialog.dismiss();
									}
								}).create();

				callAlertDialog.show();
				break;
			}
		}
	};
}
