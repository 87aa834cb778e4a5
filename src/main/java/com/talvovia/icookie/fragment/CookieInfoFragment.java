/*
 * Edits one stored device record and its views: each action writes through CookieDatabase, keyed
 * by the device address. For the use toggle and the nickname, it then asks the host to reload its
 * copy, and refreshUi redraws from host.getCookie(). Picture changes and the connect screen go out
 * as activity requests and come back through onActivityResult. That method stores PNG bytes and
 * swaps the cached bitmap, or decides the stored connection state. Setup order matters: bindViews
 * fills the view fields that refreshUi writes to, and buildNameDialog creates the themed context
 * used by both the name and delete dialogs.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.CookieConnectActivity;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.widget.CircleImageView;

import java.util.Date;

/**
 * Shows one device from host.getCookie() and lets the user change its picture, nickname, use
 * toggle and connection, or delete it. The attached activity must implement CookieSessionHost.
 */
public class CookieInfoFragment extends Fragment {

	private RelativeLayout titleImageLayout;

	private CircleImageView titleImage;

	private TextView nameText;

	private TextView deviceNameText;

	private TextView registerDateText;

	private TextView firmwareVersionText;

	private TextView connectText;

	private View connectLayout;

	private ToggleButton useCookieToggle;

	private Button deleteButton;

	/**
	 * Made in buildNameDialog; confirmDelete also builds its dialog on it, so it stays null until
	 * onActivityCreated has run buildNameDialog.
	 */
	private ContextThemeWrapper themeContext;

	/**
	 * Built once and shown again on each name tap; its field is cleared after confirm or cancel,
	 * and the tap handler refills it from nameText before each showing.
	 */
	private AlertDialog nameDialog;

	/**
	 * Kept in a field so the item and cancel callbacks can dismiss it; a new dialog replaces it on
	 * every picture tap.
	 */
	private AlertDialog optionsDialog;

	/**
	 * Set in onAttach; the actions here read the current device from it through getCookie().
	 */
	private CookieSessionHost host;

	private EditText nameEdit;

	/**
	 * One listener for every tappable view wired in bindViews; it branches on the view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_title_image:
				CharSequence[] items = {
						getActivity().getResources().getString(
								R.string.photo_change_new),
						getActivity().getResources().getString(
								R.string.gallery),
						getActivity().getResources().getString(
								R.string.profile_img_delete) };
				optionsDialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.load_library)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								switch (item) {
								// Request code 9202 is the camera result handled in
								// onActivityResult, which takes the picture from the returned
								// data.
								case 0:
									Intent i = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(i,
											9202);
									optionsDialog.dismiss();
								    break;
								case 1:
									// The gallery pick is request 9201; onActivityResult loads the
									// chosen image either by its file path or by its URI.
									Intent pickPicIntent = new Intent(
											Intent.ACTION_GET_CONTENT);
									pickPicIntent.setType("image/*");
									startActivityForResult(pickPicIntent,
											9201);
									optionsDialog.dismiss();
									break;
								case 2:
									// Picture records and the bitmap cache are keyed by getAddress(),
									// the same key refreshUi passes to CookieUtils.getBitmap.
									String address = host.getCookie().getAddress();
									// Clears the stored picture by writing what bitmapToPngBytes
									// returns for null, evicts the cached bitmap for this address,
									// then shows the default drawable.
									CookieDatabase.getInstance(getActivity()).setCookieImage(address,MediaUtils.bitmapToPngBytes(null));
									CookieUtils.removeBitmap(address);
									titleImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icookie_default));
									optionsDialog.dismiss();
								    break;
								}
							}
						})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										optionsDialog.dismiss();
									}
								}).create();
				optionsDialog.show();
				break;
			case R.id.text_name:
				nameEdit.setText(nameText.getText().toString());
				nameEdit.setSelection(nameEdit.length());
				nameDialog.show();
				break;
			case R.id.btn_use_cookie:
				// ToggleButton has already switched state when this listener runs, so isChecked is
				// the value the user just chose.
				boolean useCookie = useCookieToggle.isChecked();
				String address = host.getCookie().getAddress();
				CookieDatabase.getInstance(getActivity()).setCookieUse(address,
						useCookie);
				// refreshUi reads host.getCookie(), so it must run after the database write
				// and host.reloadCookie().
				host.reloadCookie();
				refreshUi();
				// The service follows the stored flag: turning use on starts a connection, and
				// turning it off disconnects.
				if (useCookie)
					host.getService().connectDevice(address, false, 0);
				else
					host.getService().disconnectDevice(address, true);
				break;
			case R.id.layout_connect:
				String cookieAddress = host.getCookie().getAddress();
				// The stored state is set to ERROR before the connect screen opens;
				// onActivityResult sets DISCONNECTED if that screen does not return RESULT_OK.
				CookieDatabase.getInstance(getActivity()).setConnectState(
						cookieAddress, ConnectionState.ERROR);
				Intent intent = new Intent(getActivity(),
						CookieConnectActivity.class);
				// These extra keys, spelling included, must match what CookieConnectActivity
				// reads.
				intent.putExtra("Extra_Address", cookieAddress);
				// Whether the device name passes CookieUtils.isCookieName goes with the request as
				// a boolean extra.
				boolean isICookie = CookieUtils.isCookieName(host.getCookie()
						.getDeviceName());
				intent.putExtra("Extral_Cookie2", isICookie);
				startActivityForResult(intent, 9501);
				break;
			case R.id.button_delete:
				confirmDelete();
				break;
			}
		}
	};

	public CookieInfoFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info_default, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// bindViews must run first because refreshUi writes to the fields it fills;
		// buildNameDialog must finish before a name tap or a delete tap, which use nameDialog,
		// nameEdit and themeContext.
		super.onActivityCreated(savedInstanceState);
		bindViews();
		refreshUi();
		buildNameDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9501) {
			// On success the host reloads the device so refreshUi shows what the connect screen
			// stored; any other result only moves the stored state from ERROR to DISCONNECTED.
			if (resultCode == Activity.RESULT_OK) {
				host.reloadCookie();
				refreshUi();
			} else
				CookieDatabase.getInstance(getActivity()).setConnectState(
						host.getCookie().getAddress(),
						ConnectionState.DISCONNECTED);
		} else {
			// The remaining codes are the picture requests; a cancelled request, or one without
			// data, changes nothing.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bitmap bitmap = null;
				if (requestCode == 9201) {
					// Gallery results whose resolved path contains googleusercontent.com are read
					// through the content URI; others are loaded from the file path.
					if (MediaUtils.getFilePath(getActivity(), data.getData())
							.contains("googleusercontent.com")) {
						bitmap = MediaUtils.loadBitmapFromUri(getActivity(),
								data.getData());
					} else {
						bitmap = MediaUtils.loadCookieIcon(getActivity(),
								MediaUtils.getFilePath(getActivity(),
										data.getData()));
					}
				} else if (requestCode == 9202) {
					bitmap = MediaUtils.loadCameraPicture(getActivity(), data);
				}
				// A null bitmap, from an unknown request code or a failed load, leaves the picture
				// and the record as they were.
				if (bitmap != null) {
					titleImage.setImageBitmap(bitmap);
					String address = host.getCookie().getAddress();
					// Stores PNG bytes, then replaces the cache entry under the same address that
					// refreshUi passes to CookieUtils.getBitmap.
					CookieDatabase.getInstance(getActivity()).setCookieImage(
							address, MediaUtils.bitmapToPngBytes(bitmap));
					CookieUtils.removeBitmap(address);
					CookieUtils.putBitmap(address, bitmap);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach, with the activity's string as the message, if the activity does not
			// implement CookieSessionHost.
			host = (CookieSessionHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	private void bindViews() {
		titleImageLayout = (RelativeLayout) getView().findViewById(
				R.id.rel_title_image);
		titleImageLayout.setOnClickListener(clickListener);
		titleImage = (CircleImageView) getView().findViewById(R.id.img_title);
		titleImage.setEditView(true);
		nameText = (TextView) getView().findViewById(R.id.text_name);
		nameText.setOnClickListener(clickListener);
		deviceNameText = (TextView) getView().findViewById(R.id.text_device_name);
		registerDateText = (TextView) getView().findViewById(
				R.id.text_register_date);
		firmwareVersionText = (TextView) getView().findViewById(
				R.id.text_firmware_version);
		connectText = (TextView) getView().findViewById(R.id.text_connect);
		connectLayout = getView().findViewById(R.id.layout_connect);
		connectLayout.setOnClickListener(clickListener);
		useCookieToggle = (ToggleButton) getView().findViewById(
				R.id.btn_use_cookie);
		useCookieToggle.setOnClickListener(clickListener);
		deleteButton = (Button)getView().findViewById(R.id.button_delete);
		deleteButton.setOnClickListener(clickListener);
	}

	/**
	 * Needs bindViews to have run. It reads everything again from host.getCookie().
	 */
	private void refreshUi() {
		// Reads the device from the host on each call, so a database write shows here only after
		// host.reloadCookie().
		CookieDevice cookie = host.getCookie();
		nameText.setText(cookie.getNickname());
		deviceNameText.setText(cookie.getDeviceName());
		useCookieToggle.setChecked(cookie.isCookieUse());
		titleImage.setImageBitmap(CookieUtils.getBitmap(cookie.getAddress()));
		registerDateText.setText(CookieUtils.formatTimestamp(getActivity(),
				cookie.getCreateTime()));
		if (!cookie.isConnected()) {
			// The current time is formatted with CookieUtils.timestampFormat and parsed as a long,
			// the same form as getDisconnectTime, so getSecondsBetween can compare them; parseLong
			// throws NumberFormatException if the format yields anything but digits.
			long currentTime = Long.parseLong(CookieUtils.timestampFormat
					.format(new Date()));
			long secondsSinceDisconnect = MediaUtils.getSecondsBetween(currentTime,
					cookie.getDisconnectTime());
			// only show the disconnect notice after more than 300 since the last connection
			if (secondsSinceDisconnect > 300L) {
				// The test is strict: a gap of 301 shows the notice with the formatted disconnect
				// time, while exactly 300 does not.
				connectLayout.setVisibility(View.VISIBLE);
				connectText
						.setText(getString(R.string.cookie_disconnect_time,
								CookieUtils.formatTimestamp(getActivity(),
										cookie.getDisconnectTime())));
			}
		} else {
			// A connected device hides the notice.
			connectLayout.setVisibility(View.GONE);
		}
	}

	private void buildNameDialog() {
		// The wrapper gives the name dialog and its EditText the ProgressDialog style.
		themeContext = new ContextThemeWrapper(getActivity(),
				R.style.ProgressDialog);
		nameEdit = new EditText(themeContext);
		nameDialog = new AlertDialog.Builder(themeContext)
				.setView(nameEdit)
				.setTitle(R.string.name_change)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirm shows the new name at once, clears the field, and saves
								// the text under the device address, empty text included. It then
								// reloads the host and redraws, so the views match the stored
								// record.
								String nickname = nameEdit.getText().toString();
								nameText.setText(nickname);
								nameEdit.setText("");
								CookieDatabase
										.getInstance(getActivity())
										.setNickname(
												host.getCookie().getAddress(),
												nickname);
								host.reloadCookie();
								refreshUi();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								nameEdit.setText("");
							}
						}).create();

		// Asks for the soft keyboard to be visible when the dialog window opens.
		nameDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void confirmDelete() {
		// alert_delete is a format string, filled in with the current nickname.
		String deleteMessage = String.format(getActivity().getString(R.string.alert_delete),host.getCookie().getNickname());
	    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(themeContext);
	    deleteDialog.setTitle(R.string.cookie_delete);
	    // Not cancelable, so only Delete or Cancel closes it.
	    deleteDialog.setMessage(deleteMessage).setCancelable(false)
	    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which){
			   
			   CookieDatabase database = CookieDatabase.getInstance(getActivity());
			   CookieDevice cookie = host.getCookie();
			   // Delete order: the stored use flag goes false first, then the service disconnects
			   // the device and removes it.
			   database.setCookieUse(cookie.getAddress(), false);
			   host.getService().disconnectDevice(cookie.getAddress(), true);
			   host.getService().removeDevice(cookie.getAddress());
			   dialog.dismiss();
		   }
	    })
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which){
		       dialog.dismiss();
		   }
	    }).show();
	}
}
