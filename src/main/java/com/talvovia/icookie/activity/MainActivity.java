/*
 * Shows one swipeable page per cookie device stored in the database, a side drawer with account
 * and menu actions, and indicators for Bluetooth, GPS and network. Loading waits for
 * onServiceBound: it reads the cookies and account, fills counts and flags, and 400 ms later
 * refreshes the visible page and asks for Bluetooth if it is off. The service callbacks look a
 * device up in the cookies list and then update its state or show an alert. The address field
 * holds the selected cookie; the page listener keeps it in step with the pager, and loadCookies
 * uses it to pick the page shown. The started flag follows onStart and onStop so that delayed work
 * is skipped while this screen is not visible.
 */
package com.talvovia.icookie.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.fragment.CookieFrameFragment;
import com.talvovia.icookie.fragment.ServiceHost;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.BleClient;
import com.talvovia.icookie.widget.CircleImageView;
import com.talvovia.icookie.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends ServiceAlertActivity implements ServiceHost {

	/**
	 * True from onStart until onStop, and cleared by a back press that leaves; the delayed
	 * runnable in onServiceBound reads it.
	 */
	private AtomicBoolean started;

	private DrawerLayout drawerLayout;
	private View userLayout, loginLayout;

	private CircleImageView userImageView;
	private TextView emailView, nameView;

	private View menuLayout;
	private Button menuButton;

	private ViewPager viewPager;
	private CookiePagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;

	/**
	 * Kept in the same order as cookies, so index i names the same device in both lists; the page
	 * listener and the adapter rely on this.
	 */
	private LinkedList<CookieFrameFragment> cookieFragments;

	private View cookieNetView, bluetoothView, gpsView, networkView;
	private View cookieNetActiveLayout, cookieNetDisabledLayout;
	private TextView cookieNetDescription;
	private TextView todayCountView, totalCountView;
	private View cookieNetStateView;

	/**
	 * Filled by loadCookies from the database on each onServiceBound; the menu and the service
	 * callbacks read it.
	 */
	private ArrayList<CookieDevice> cookies;
	private CookieInfo account;
	/**
	 * The selected cookie's address, first taken from the launching intent and possibly null until
	 * loadCookies picks the first cookie.
	 */
	private String address;

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_menu_action:
				if (drawerLayout.isDrawerOpen(menuLayout)) {
					drawerLayout.closeDrawer(menuLayout);
				} else {
					drawerLayout.openDrawer(menuLayout);
				}
				break;
			case R.id.layout_login:
				Intent intent = new Intent(MainActivity.this, IntroActivity.class);
				startActivityForResult(intent, 9101);
				drawerLayout.closeDrawer(menuLayout);
				break;
			case R.id.layout_user:
				intent = new Intent(MainActivity.this, AccountInfoActivity.class);
				startActivity(intent);
				drawerLayout.closeDrawer(menuLayout);
				break;
			case R.id.button_cookie:
				// At most three cookies are allowed: with three or more, registration is refused
				// with a guide toast. This matches the three pager positions cleared and the
				// offscreen limit set in loadCookies.
				if (cookies.size() >= 3) {
					Toast.makeText(MainActivity.this, R.string.multiple_cookies_guide, Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent(MainActivity.this, CookieRegisterActivity.class);
					startActivity(intent);
				}
				drawerLayout.closeDrawer(menuLayout);
				break;
			case R.id.button_buy:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://shopping.naver.com/search/all_search.nhn?query=icookie&iq=&cat_id=&frm=NVSHSRC"));
				startActivity(intent);
				drawerLayout.closeDrawer(menuLayout);
				break;
			case R.id.button_help:
				intent = new Intent(MainActivity.this, WebViewActivity.class);
				intent.putExtra("Extra_Webview_Name", R.string.guide);
				intent.putExtra("Extra_Webview_Url", ApiClient.helpsUrl(MediaUtils.getLanguage(MainActivity.this)));
				startActivity(intent);
				drawerLayout.closeDrawer(menuLayout);
				break;
			case R.id.button_notice:
				intent = new Intent(MainActivity.this, WebViewActivity.class);
				intent.putExtra("Extra_Webview_Name", R.string.notice);
				intent.putExtra("Extra_Webview_Url", ApiClient.noticesUrl(MediaUtils.getLanguage(MainActivity.this)));
				startActivity(intent);
				drawerLayout.closeDrawer(menuLayout);
				break;
			case R.id.button_contact:
				intent = new Intent(MainActivity.this, UserVoiceActivity.class);
				startActivity(intent);
				drawerLayout.closeDrawer(menuLayout);
				break;
			default:
				break;
			}
		}
	};

	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		private int lastPosition;

		private int snapFrom;
		private int snapTarget;

		private boolean movingForward;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Callbacks with a zero offset are ignored. Direction is fixed on the first callback
			// after lastPosition changes: dragging from page 1 toward 2 gives (1, 0.7), so
			// snapFrom is 1, snapTarget is 2 and the indicator gets 0.7 - 1 = -0.3; dragging back
			// from 2 gives (1, 0.3), so snapFrom is 2, snapTarget is 1 and the indicator gets 0.3.
			if (positionOffset != 0) {
				if (lastPosition != position) {
					lastPosition = position;

					if (positionOffset > 0.5f) {
						snapFrom = position;
						snapTarget = position + 1;
						movingForward = true;
					} else {
						snapFrom = position + 1;
						snapTarget = position;
						movingForward = false;
					}
				}

				float notHandledOffset = movingForward ? positionOffset - 1 : positionOffset;
				pageIndicator.setPositionOffset(notHandledOffset);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			int position = viewPager.getCurrentItem();
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				// The switch happens only when the settled page equals snapFrom: every fragment
				// drops its listener, then the page at position gets the listener and a refresh,
				// and address and the indicator follow it; any other idle page changes nothing
				// here.
				if (snapFrom == position) {
					for (CookieFrameFragment fragment : cookieFragments) {
						fragment.unregisterListener();
					}
					address = cookies.get(position).getAddress();
					cookieFragments.get(position).registerListener();
					cookieFragments.get(position).refreshCookie();
					pageIndicator.setCurrentPage(position);
				}
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				// Resetting to -1 makes the next scroll callback recompute the direction for this
				// drag.
				lastPosition = -1;
				snapTarget = position;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageSelected(int position) {

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		started = new AtomicBoolean();

		address = getIntent().getStringExtra("Extra_Address");

		initAlertViews();
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 9001:
			// After a removal the selection is cleared. If no cookie remains in the database (the
			// list here still holds the removed one), this screen is replaced by registration.
			if (resultCode == RESULT_OK && data.getBooleanExtra("Extra_Cookie_Remove", false)) {
				address = null;
				if (CookieDatabase.getInstance(this).getAllCookies().isEmpty()) {
					startActivity(new Intent(this, CookieRegisterActivity.class));
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The visible page gets the back press first; only when it does not consume it does the
		// activity handle back and clear started.
		if (!cookieFragments.get(viewPager.getCurrentItem()).handleBack()) {
			super.onBackPressed();
			started.set(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		started.set(true);
		// Any alarm sound stops each time this screen comes to the foreground.
		AlarmSoundService.getInstance(this).stopSound();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		started.set(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap cache is emptied here; loadCookies refills it from the stored images when the
		// screen is built again.
		CookieUtils.clearBitmaps();
	}

	@Override
	public BleClient getService() {
		return cookieService;
	}

	@Override
	public CookieInfo getAccount() {
		return account;
	}

	@Override
	protected void onServiceBound() {
		// A screen already sent to registration loads nothing.
		if (isFinishing()) {
			return;
		}
		loadCookies();
		loadAccount();
		// The net starts as inactive while the counts are read; the network flag counts as on when
		// either Wi-Fi or mobile data is connected.
		onStateChanged(false, true);
		onFlagsChanged(cookieService.isBluetoothEnabled(), MediaUtils.isGpsEnabled(this),
		         MediaUtils.isWifiConnected(this) || MediaUtils.isMobileConnected(this));
		// Refresh the visible page shortly after binding, then ask to enable Bluetooth if it is off
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// If the screen stopped within the 400 ms, nothing runs. The dialog cannot be
				// cancelled: confirm only dismisses it, and the other button opens the system
				// Bluetooth settings.
				if (started.get()) {
					cookieFragments.get(viewPager.getCurrentItem()).registerListener();
					cookieFragments.get(viewPager.getCurrentItem()).refreshCookie();

					if (cookieService != null && !cookieService.isBluetoothEnabled()) {
						ContextThemeWrapper wrapper = new ContextThemeWrapper(MainActivity.this, R.style.ProgressDialog);
						AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
						builder.setTitle(android.R.string.dialog_alert_title);
						builder.setMessage(R.string.bluetooth_off).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.regi_alert_btn_bt, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
								startActivity(intent);
								dialog.dismiss();
							}
						}).show();
					}
				}

			}
		}, 400);
	}

	@Override
	public void onCookieState(String address, ConnectionState state) {
		// This lookup ignores case and keeps the last match, unlike findCookie, which matches
		// exactly and returns the first.
		CookieDevice cookie = null;
		for (CookieDevice device : cookies) {
			if (device.getAddress().equalsIgnoreCase(address)) {
				cookie = device;
			}
		}
		if (cookie != null) {
			// With the cookie in use, a changed or UNKNOWN state is stored and a reconnect requested with
			// timeout 0. Otherwise only a DISCONNECTED cookie reports to the event manager.
			if (cookie.isCookieUse() && (cookie.getState() != state || cookie.getState() == ConnectionState.UNKNOWN)) {
				CookieLogger.debug(CookieLogger.LogTag.UPDATE, "onCookieState - state = " + state);
				CookieDatabase.getInstance(this).setConnectState(cookie.getAddress(), state);
				cookieService.connectDevice(address, false, 0);
				CookieEventManager.getInstance().onRunningApp();
			} else if (cookie.getState() == ConnectionState.DISCONNECTED) {
				CookieEventManager.getInstance().onRunningApp();
			}
		}
	}

	@Override
	public void onConnected(String address, String name) {
		CookieLogger.debug(CookieLogger.LogTag.UPDATE, "onConnected() - address = " + address);

		// Only the in-memory state changes here, and the alert shows only on a transition from not
		// connected; the address check repeats findCookie's match.
		CookieDevice cookie = findCookie(address);
		if (cookie != null && cookie.getAddress().equals(address) && !cookie.isConnected()) {
			cookie.setState(ConnectionState.CONNECTED);
			showAlert(address, true, getString(R.string.alert_connected, cookie.getNickname()), R.drawable.icookie_top2);
		}
	}

	@Override
	public void onDisconnected(String address, int errorCode) {
		CookieDevice cookie = findCookie(address);
		// Mirrors onConnected: the state and alert change only when the cookie was connected.
		if (cookie != null && cookie.getAddress().equals(address) && cookie.isConnected()) {
			cookie.setState(ConnectionState.DISCONNECTED);
			showAlert(address, false, getString(R.string.alert_disconnected, cookie.getNickname()), R.drawable.icookie_top1);
		}
	}

	@Override
	public void onImmediateAlertChange(String address) {
		CookieDevice cookie = findCookie(address);
		// The call-app alert shows only while the cookie is connected.
		if (cookie != null && cookie.getAddress().equals(address) && cookie.isConnected()) {
			showAlert(address, true, getString(R.string.alert_call_app, cookie.getNickname()), R.drawable.icookie_top3);
		}
	}

	@Override
	public void onStateChanged(boolean cookienetActive, boolean refreshCounts) {
		if (cookienetActive) {
			cookieNetView.setVisibility(View.VISIBLE);
			cookieNetStateView.setVisibility(View.VISIBLE);
			cookieNetDescription.setText(R.string.nearplace_find_cookie);
		} else {
			cookieNetView.setVisibility(View.GONE);
			cookieNetStateView.setVisibility(View.GONE);
			cookieNetDescription.setText(R.string.nearplace_find_cookie_not);
		}
		// The total view shows getRecentCookieCount, and both counts are re-read from the database
		// on every refresh.
		if (refreshCounts) {
			CookieDatabase db = CookieDatabase.getInstance(this);
			todayCountView.setText(String.valueOf((db.getTodayCookieCount())));
			totalCountView.setText(String.valueOf((db.getRecentCookieCount())));
		}
	}

	@Override
	public void onFlagsChanged(boolean bluetoothEnabled, boolean gpsEnabled, boolean networkEnabled) {
		bluetoothView.setEnabled(bluetoothEnabled);
		gpsView.setEnabled(gpsEnabled);
		networkView.setEnabled(networkEnabled);

		// The active layout shows only when all three flags are on; any one off shows the disabled
		// layout instead.
		if (bluetoothEnabled && gpsEnabled && networkEnabled) {
			cookieNetActiveLayout.setVisibility(View.VISIBLE);
			cookieNetDisabledLayout.setVisibility(View.GONE);
		} else {
			cookieNetActiveLayout.setVisibility(View.GONE);
			cookieNetDisabledLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
		menuLayout = findViewById(R.id.layout_menu);
		drawerLayout.setDrawerListener(drawerListener);
		menuButton = (Button) findViewById(R.id.button_menu_action);
		menuButton.setOnClickListener(menuClickListener);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.circlepageindicator);
		cookieFragments = new LinkedList<CookieFrameFragment>();

		userImageView = (CircleImageView) findViewById(R.id.imageview_user);
		emailView = (TextView) findViewById(R.id.textview_email);
		nameView = (TextView) findViewById(R.id.textview_name);
		loginLayout = findViewById(R.id.layout_login);
		userLayout = findViewById(R.id.layout_user);
		loginLayout.setOnClickListener(menuClickListener);
		userLayout.setOnClickListener(menuClickListener);
		findViewById(R.id.button_cookie).setOnClickListener(menuClickListener);
		findViewById(R.id.button_buy).setOnClickListener(menuClickListener);
		findViewById(R.id.button_help).setOnClickListener(menuClickListener);
		findViewById(R.id.button_notice).setOnClickListener(menuClickListener);
		findViewById(R.id.button_contact).setOnClickListener(menuClickListener);
		findViewById(R.id.button_version).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press shows a build string; returning false leaves the event unconsumed.
				Toast.makeText(MainActivity.this, String.format("%s_%d", "0831538_86d18df6", 19020206), Toast.LENGTH_LONG).show();
				return false;
			}
		});

		cookieNetView = findViewById(R.id.view_cookienet);
		bluetoothView = findViewById(R.id.view_bluetooth);
		gpsView = findViewById(R.id.view_gps);
		networkView = findViewById(R.id.view_network);
		cookieNetActiveLayout = findViewById(R.id.layout_cookienet_active);
		cookieNetDisabledLayout = findViewById(R.id.layout_cookienet_disable);
		cookieNetStateView = findViewById(R.id.textview_cookienet_state);
		cookieNetDescription = (TextView) findViewById(R.id.textview_cookienet_description);
		todayCountView = (TextView) findViewById(R.id.textview_today);
		totalCountView = (TextView) findViewById(R.id.textview_total);
	}

	private void loadCookies() {
		CookieDatabase db = CookieDatabase.getInstance(this);
		cookies = db.getAllCookies();
		// Pages are rebuilt only when the count differs; with the same count the existing
		// fragments stay, and only states and images are refreshed below.
		if (cookies.size() != cookieFragments.size()) {
			// The old pages leave the FragmentManager first, or the new adapter would find them by
			// their tags and attach them again. That includes the pages the system restores when
			// it recreates this screen, which cookieFragments does not hold.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// The tags use the FragmentPagerAdapter format "android:switcher:<pager
			// id>:<position>", and positions 0 to 2 cover the three pages allowed.
			for (int position = 0; position < 3; position++) {
				Fragment page = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
				if (page != null)
					transaction.remove(page);
			}
			transaction.commit();
			getFragmentManager().executePendingTransactions();
			cookieFragments.clear();
			pagerAdapter = new CookiePagerAdapter(getFragmentManager());

			// A limit of 3 keeps every page alive, so listeners and refreshes always reach a live
			// fragment.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(pageChangeListener);
			for (CookieDevice cookie : cookies) {
				cookieFragments.add(CookieFrameFragment.newInstance(cookie.getAddress()));
			}
		}
		// The service is asked for each cookie's state, and a stored image is decoded into the
		// cache only when none is cached; a cookie without stored bytes stays uncached.
		for (CookieDevice cookie : cookies) {
			cookieService.getState(cookie.getAddress());
			if (CookieUtils.getBitmap(cookie.getAddress()) == null) {
				byte[] bytes = db.getCookieImage(cookie.getAddress());
				Bitmap bm = null;
				if (bytes != null) {
					bm = MediaUtils.pngBytesToBitmap(bytes);
					CookieUtils.putBitmap(cookie.getAddress(), bm);
				}
			}
		}
		// This needs at least one stored cookie; with none left, onActivityResult has already
		// sent this screen to registration and onServiceBound does not get here.
		if (address == null) {
			address = cookies.get(0).getAddress();
		}
		pagerAdapter.notifyDataSetChanged();
		pageIndicator.setPageCount(cookies.size());
		// The pager shows the page of address.
		int position = cookies.indexOf(findCookie(address));
		// When address matches no cookie, indexOf gives -1 and the pager keeps its position.
		if (position >= 0) {
			viewPager.setCurrentItem(position, false);
			pageIndicator.setCurrentPage(position);
		}
	}

	private void loadAccount() {
		// A null result shows the login entry; otherwise the user's details appear, with the
		// default drawable when no image is stored.
		account = CookieDatabase.getInstance(this).getUser("");
		if (account == null) {
			loginLayout.setVisibility(View.VISIBLE);
			userLayout.setVisibility(View.GONE);
		} else {
			loginLayout.setVisibility(View.GONE);
			userLayout.setVisibility(View.VISIBLE);
			emailView.setText(account.getEmail());
			nameView.setText(account.getUserName());
			if (account.getImage() != null) {
				userImageView.setImageBitmap(MediaUtils.pngBytesToBitmap(account.getImage()));
			} else {
				userImageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.icookie_default));
			}
		}
	}

	/**
	 * The adapter reads cookieFragments directly, so its count and pages follow that list and a
	 * change needs notifyDataSetChanged.
	 */
	private class CookiePagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

		public CookiePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return cookieFragments == null ? 0 : cookieFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return cookieFragments.get(position);
		}
	}

	/**
	 * Matches the address exactly, including case, and returns the first match or null.
	 */
	private CookieDevice findCookie(String address) {
		for (CookieDevice cookie : cookies) {
			if (cookie.getAddress().equals(address)) {
				return cookie;
			}
		}
		return null;
	}

	@Override
	public void onTxPower(String deviceAddress, int txPower) {
	}
}
