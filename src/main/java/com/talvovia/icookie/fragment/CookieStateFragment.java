/*
 * Shows the live state of one cookie device and turns taps into actions on it, with the parent
 * fragment (a CookieFrameHost) as the source of the cookie, account and location. The host pushes
 * a CookieDevice into bindCookie, which rebuilds the random tip pool and picks the state label,
 * artwork and quick tip. Clicks either open other activities with the cookie address under
 * "Extra_Address", write a flag to CookieDatabase and ask the host to refresh, or run an AsyncTask
 * that reports a lost cookie to the server or withdraws that report. A main-looper Handler stops
 * the call animation after a delay and opens the TX power dialog when notifyTxPower is called.
 * onActivityCreated must run before bindCookie, enableMapMode or setQuickTipType, because it is
 * where the views are looked up.
 */
package com.talvovia.icookie.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvovia.icookie.R;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.activity.CameraActivity;
import com.talvovia.icookie.activity.CookieConnectActivity;
import com.talvovia.icookie.activity.CookieInfoActivity;
import com.talvovia.icookie.activity.IntroActivity;
import com.talvovia.icookie.activity.LocationInfoActivity;
import com.talvovia.icookie.activity.SilentZoneActivity;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.GeofenceEvent;
import com.talvovia.icookie.widget.CircleImageView;
import com.talvovia.icookie.widget.QuickTipView;
import com.talvovia.icookie.widget.SlideHorizontalView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class CookieStateFragment extends Fragment {

    private ImageView backgroundView;
    private CircleImageView cookieImage;
    private TextView nameView;
    private TextView stateView;
    private QuickTipView quickTipView;
    private SlideHorizontalView slideView;
    private Button slideCloseButton;

    /**
     * When true, the call button toggles the host's location view instead of ringing the cookie,
     * and long presses do nothing. enableMapMode sets it, and only bindCookie clears it, for a
     * connected cookie in use.
     */
    private boolean mapMode;
    private ToggleButton alarmToggle;

    private View callView;
    private View callButton;
    private View signalButton;

    private Animation slideInAnimation = null;
    private Animation slideOutAnimation = null;
    /**
     * Background of callView while it shows rotate_alarm_cookie. It stays null until the first
     * call press, so WHAT_STOP_ANIM checks it first.
     */
    private AnimationDrawable callAnimation;

    /**
     * Links the long-press and click callbacks of the call button. onLongClick sets it, and the
     * click that Android still delivers on release reads it and clears it.
     */
    private AtomicBoolean longPressed;

    /**
     * Pool of tips for the random pick in setQuickTipType(null). It is created in onCreate and
     * refilled by buildTipList on every bind.
     */
    private ArrayList<QuickTipView.QuickTipType> tipTypes;

    private CookieFrameHost cookieStateProvider;

    // TX power
    private int selectedTxPower = -1;

    // handle
    private static final int WHAT_STOP_ANIM = 3001;
    /**
     * The TX power level travels in Message.arg1 with this code.
     */
    private static final int WHAT_INIT_POWER = 3002;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * both messages are handled there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_STOP_ANIM:
                    CookieLogger.verbose(CookieLogger.LogTag.COOKIE_STATUS, "handleMessage WHAT_STOP_ANIM");
                    // The call animation is stopped only if one was started. The btn_call
                    // background then replaces the animation drawable, so callView shows the
                    // static button again.
                    if (callAnimation != null) {
                        callAnimation.stop();
                        callView.setBackgroundResource(R.drawable.btn_call);
                    }
                    break;

                case WHAT_INIT_POWER:
                    // msg.arg1 is the power passed to notifyTxPower. It becomes the preselected
                    // item in the dialog.
                    createTxPowerDialog(msg.arg1).show();
                    break;
            }
        }
    };

    // Single factory method to instantiate the fragment and pass any required args
    public static CookieStateFragment newInstance(CookieFrameHost cookieStateProvider) {
        CookieStateFragment fragment = new CookieStateFragment();
        // The host is stored in a field, not in the argument bundle. Every lifecycle and click
        // path here dereferences it; onCreate sets it again from the parent, which the system
        // recreates with this fragment.
        fragment.cookieStateProvider = cookieStateProvider;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParentFragment returns null when this fragment is not nested, and that null would
        // replace the host given to newInstance. A parent that is not a CookieFrameHost throws
        // ClassCastException here.
        cookieStateProvider = (CookieFrameHost) getParentFragment();
        longPressed = new AtomicBoolean();
        tipTypes = new ArrayList<>();
    }

    // Inflates the layout for the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cookie_state, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Not null here, because onCreateView always returns the inflated layout.
        View v = getView();

        callView = v.findViewById(R.id.view_call);
        callButton = v.findViewById(R.id.button_call);
        backgroundView = (ImageView) v.findViewById(R.id.view_background);
        cookieImage = (CircleImageView) v.findViewById(R.id.imageview_cookie);
        nameView = (TextView) v.findViewById(R.id.textview_name);
        stateView = (TextView) v.findViewById(R.id.textview_state);

        quickTipView = (QuickTipView) v.findViewById(R.id.quicktipview);
        // clickListener is a field initializer, so it is already set before any lifecycle method
        // runs.
        quickTipView.setOnClickListener(clickListener);

        slideView = (SlideHorizontalView) v.findViewById(R.id.slidehorizontal);
        slideView.setVisibility(View.GONE);
        slideView.setOnClickListener(clickListener);
        slideInAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_bottom_in);
        slideOutAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_bottom_out);
        // Fill-after keeps the panel at its slid-out end position once the animation finishes.
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(slideOutListener);

        slideCloseButton = (Button) v.findViewById(R.id.button_slide_close);
        slideCloseButton.setOnClickListener(clickListener);

        v.findViewById(R.id.button_silentzone).setOnClickListener(clickListener);
        v.findViewById(R.id.button_location).setOnClickListener(clickListener);
        v.findViewById(R.id.button_cookiecam).setOnClickListener(clickListener);
        v.findViewById(R.id.view_rssi_ctrl).setOnClickListener(clickListener);
        v.findViewById(R.id.button_setting).setOnClickListener(clickListener);
        signalButton = v.findViewById(R.id.button_signal);
        signalButton.setOnClickListener(clickListener);

        alarmToggle = (ToggleButton) v.findViewById(R.id.button_alarm_off);
        alarmToggle.setOnClickListener(clickListener);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapMode) {
                    cookieStateProvider.toggleLocationView();
                } else {
                    // This branch ends a long press. onLongClick returned false, so Android still
                    // delivers this click on release. The alarm is sent mode 0, and the animation
                    // stops 300 ms later.
                    if (longPressed.get()) {
                        CookieLogger.verbose(CookieLogger.LogTag.COOKIE_STATUS, "onClick Long Call");
                        handler.removeMessages(WHAT_STOP_ANIM);
                        handler.sendEmptyMessageDelayed(WHAT_STOP_ANIM, 300);
                        longPressed.set(false);
                        cookieStateProvider.playAlarm(0);
                    } else {
                        CookieLogger.verbose(CookieLogger.LogTag.COOKIE_STATUS, "onClick Call");
                        // Removing a pending stop first lets a new press restart the 2000 ms
                        // window instead of being cut short by an earlier press.
                        handler.removeMessages(WHAT_STOP_ANIM);
                        handler.sendEmptyMessageDelayed(WHAT_STOP_ANIM, 2000);

                        cookieStateProvider.playAlarm(1);

                        callView.setBackgroundResource(R.drawable.rotate_alarm_cookie);
                        // The cast holds because rotate_alarm_cookie was just set as the
                        // background, and getBackground returns that drawable as an
                        // AnimationDrawable.
                        callAnimation = (AnimationDrawable)callView.getBackground();
                        callAnimation.start();
                    }
                }
            }
        });

        callButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!mapMode) {
                    CookieLogger.verbose(CookieLogger.LogTag.COOKIE_STATUS, "setOnLongClickListener Long Call");
                    longPressed.set(true);

                    // A long press sends alarm mode 2. Its matching stop is mode 0, sent by the
                    // click on release.
                    cookieStateProvider.playAlarm(2);

                    callView.setBackgroundResource(R.drawable.rotate_alarm_cookie);
                    callAnimation = (AnimationDrawable)callView.getBackground();
                    callAnimation.start();
                }
                // Returning false leaves the press unconsumed, which is what lets the click
                // listener finish the long press.
                return false;
            }
        });

        // An explicit tip is used here because tipTypes is still empty before the first bind, and
        // the random branch would call nextInt(0).
        setQuickTipType(QuickTipView.QuickTipType.COOKIESIGNAL);
        cookieStateProvider.refreshCookie();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9501 is the request code of the CookieConnectActivity launch from the ERROR_DEVICE tip.
        // Success reloads the cookie. Any other result sets the ERROR state written before the
        // launch back to DISCONNECTED.
        if (requestCode == 9501) {
            if (resultCode == Activity.RESULT_OK) {
                cookieStateProvider.refreshCookie();
            } else {
                CookieDatabase cookieDb = CookieDatabase.getInstance(getActivity());
                cookieDb.setConnectState(cookieStateProvider.getCookie().getAddress(), ConnectionState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onStop() {
        // The alarm sound is stopped only while the DISCONNECTED tip is showing.
        if (quickTipView.getQuickTipType() == QuickTipView.QuickTipType.DISCONNECTED) {
            AlarmSoundService.getInstance(getActivity()).stopSound();
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A visible slide panel is animated away when the fragment pauses.
        if (slideView.getVisibility() == View.VISIBLE) {
            hideSlidePanel();
        }
    }

    public void setTipVisibility(int visibility) {
        quickTipView.setVisibility(visibility);
    }

    /**
     * buildTipList must run first, because the branches that call setQuickTipType(null) pick from
     * the list it fills. The silent-zone and alarm-off checks run last so they override the state
     * label; alarm off is checked last, so it wins when both hold.
     */
    public void bindCookie(CookieDevice cookie) {
        buildTipList(cookie);

        nameView.setText(cookie.getNickname());
        alarmToggle.setChecked(cookie.isCookieAlarmOn());

        Bitmap cookieBitmap = CookieUtils.getBitmap(cookie.getAddress());
        if (cookieBitmap != null) {
            // A stored photo is shown sharp in the circle and blurred with radius 16 as the
            // backdrop. Otherwise both fall back to default resources.
            backgroundView.setImageBitmap(MediaUtils.blurBitmap(getActivity(), cookieBitmap, 16));
            cookieImage.setImageBitmap(cookieBitmap);
        } else {
            backgroundView.setImageDrawable(getActivity().getResources().getDrawable(R.color.cookie_background));
            cookieImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icookie_default));
        }

        // cookie state view
        if (cookie.isCookieUse()) {
            if (cookie.isConnected()) {
                // Only a connected cookie in use leaves map mode. The other branches keep
                // whatever mapMode was set by enableMapMode.
                mapMode = false;

                stateView.setText(R.string.connection);
                stateView.setBackgroundResource(R.drawable.main_input2);
                cookieImage.setBackgroundResource(R.drawable.cookie_state_connected);

                callButton.setEnabled(true);
                signalButton.setEnabled(true);
                callView.setVisibility(View.VISIBLE);
                callView.setBackgroundResource(R.drawable.btn_call);
                callButton.setBackgroundResource(R.drawable.button_call);

                setQuickTipType(null);
            } else {
                // A cookie that dropped within 10 seconds of connecting gets ERROR_COOKIE. For
                // example, a gap of 8 s picks ERROR_COOKIE, while 30 s goes on to the age check.
                if (MediaUtils.getSecondsBetween(cookie.getDisconnectTime(), cookie.getConnectTime()) <= 10) {
                    setQuickTipType(QuickTipView.QuickTipType.ERROR_COOKIE);
                }
                else if (MediaUtils.getSecondsBetween(Long.parseLong(CookieUtils.timestampFormat.format(new Date())), cookie.getDisconnectTime()) > 3600 * 12) {
                    setQuickTipType(QuickTipView.QuickTipType.ERROR_DEVICE);
                }
                else {
                    // netAsk is set to true when LocateLostCookieTask succeeds, so an existing
                    // report offers deletion instead of a second report.
                    if (cookie.isNetAsk()) {
                        setQuickTipType(QuickTipView.QuickTipType.DELETELOSTCOOKIE);
                    } else {
                        setQuickTipType(QuickTipView.QuickTipType.PUTLOSTCOOKIE);
                    }
                }
                GeofenceEvent geofence = cookieStateProvider.getLocation();
                // The label reads "find" only for a FOUND geofence transition; a null event or any
                // other transition reads "re-connection".
                if (geofence != null && geofence.getTransition() == GeofenceEvent.Transition.FOUND) {
                    stateView.setText(R.string.find);
                } else {
                    stateView.setText(R.string.re_connection);
                }
                stateView.setBackgroundResource(R.drawable.main_input1);
                cookieImage.setBackgroundResource(R.drawable.cookie_state_disconnected);

                callButton.setEnabled(false);
                signalButton.setEnabled(false);
                callView.setVisibility(View.GONE);
            }
        } else {
            setQuickTipType(null);

            stateView.setText(R.string.cookie_unused);
            stateView.setBackgroundResource(R.drawable.main_input4);
            cookieImage.setBackgroundResource(R.drawable.cookie_state_disabled);

            callButton.setEnabled(false);
            signalButton.setEnabled(false);
            callView.setVisibility(View.GONE);
        }

        // cookie in silent zone
        if (cookie.isGeofenceEntered()) {
            stateView.setText(R.string.no_alarm_area);
            stateView.setBackgroundResource(R.drawable.main_input3);
            cookieImage.setBackgroundResource(R.drawable.cookie_state_silentzone);
        }

        if (!cookie.isCookieAlarmOn()) {
            stateView.setText(R.string.no_alarm);
            stateView.setBackgroundResource(R.drawable.main_input3);
            cookieImage.setBackgroundResource(R.drawable.cookie_state_silentzone);
        }
    }

    /**
     * With null, the tip is drawn at random from tipTypes, which must then be non-empty;
     * buildTipList always adds at least three entries. A non-null type is shown as given.
     */
    public void setQuickTipType(QuickTipView.QuickTipType tipType) {
        if (tipType == null) {
            // The generator is seeded with the current millisecond, and that seed drives both the
            // shuffle and the index.
            Random rand = new Random(System.currentTimeMillis());
            Collections.shuffle(tipTypes, rand);
            quickTipView.setQuickTipType(tipTypes.get(rand.nextInt(tipTypes.size())));
        } else {
            quickTipView.setQuickTipType(tipType);
        }
    }

    /**
     * The call control switches to its map look and is enabled even when the cookie is
     * disconnected. It stays that way until bindCookie sees a connected cookie in use.
     */
    public void enableMapMode() {
        mapMode = true;
        callButton.setEnabled(true);
        callView.setVisibility(View.VISIBLE);
        callView.setBackgroundResource(R.drawable.button_view_call_map);
        callButton.setBackgroundResource(R.drawable.buton_call_map);
    }

    /**
     * COOKIECALL, COOKIESIGNAL and one silent-zone tip are always added, so the pool holds 3 to 6
     * entries. For example, link loss off, outside any zone, no nickname and no photo gives all 6.
     */
    private void buildTipList(CookieDevice cookie) {
        tipTypes.clear();
        tipTypes.add(QuickTipView.QuickTipType.COOKIECALL);
        tipTypes.add(QuickTipView.QuickTipType.COOKIESIGNAL);

        if (!cookie.isAppLinkLossOn()) {
            tipTypes.add(QuickTipView.QuickTipType.COOKIEALARM);
        }
        if (cookie.isGeofenceEntered()) {
            tipTypes.add(QuickTipView.QuickTipType.INSILENTZONE);
        } else {
            tipTypes.add(QuickTipView.QuickTipType.USESILENTZONE);
        }
        // A null nickname, or one equal to the device name, counts as not yet named.
        if (cookie.getNickname() == null || cookie.getNickname().equals(cookie.getDeviceName())) {
            tipTypes.add(QuickTipView.QuickTipType.COOKIENAME);
        }
        if (CookieUtils.getBitmap(cookie.getAddress()) == null) {
            tipTypes.add(QuickTipView.QuickTipType.COOKIEIMAGE);
        }
    }

    private void hideSlidePanel() {
        // Taps are disabled first, so the panel ignores clicks while it slides out. GONE is set
        // right after the animation starts.
        slideView.setClickable(false);
        slideView.setAnimation(slideOutAnimation);
        slideView.startAnimation(slideOutAnimation);
        slideView.setVisibility(View.GONE);
        slideCloseButton.setVisibility(View.GONE);
    }

    /************************************************************
     * Event handler
    ************************************************************/

    /*
     * View Clicks
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views are told apart by id. button_action clicks carry their QuickTipType in the
            // view tag.
            switch (view.getId()) {

                case R.id.button_setting:
                    Intent infoIntent = new Intent(getActivity(), CookieInfoActivity.class);
                    infoIntent.putExtra("Extra_Address", cookieStateProvider.getCookie().getAddress());
                    // Started from the activity, so the 9001 result goes to the activity's
                    // onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(infoIntent, 9001);
                    break;

                case R.id.button_alarm_off: {
                    CookieDatabase cookieDb = CookieDatabase.getInstance(getActivity());
                    // A ToggleButton has already flipped its checked state when onClick runs, so
                    // this stores the new alarm setting before the refresh.
                    cookieDb.setCookieAlarm(cookieStateProvider.getCookie().getAddress(), alarmToggle.isChecked());
                    cookieStateProvider.refreshCookie();
                    break;
                }

                case R.id.button_cookiecam:
                    Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                    startActivity(cameraIntent);
                    break;

                case R.id.button_silentzone: {
                    Intent silentIntent = new Intent(getActivity(), SilentZoneActivity.class);
                    silentIntent.putExtra("Extra_Address", cookieStateProvider.getCookie().getAddress());
                    startActivity(silentIntent);
                    break;
                }

                case R.id.button_location:
                    Intent locationIntent = new Intent(getActivity(), LocationInfoActivity.class);
                    locationIntent.putExtra("Extra_Address", cookieStateProvider.getCookie().getAddress());
                    startActivity(locationIntent);
                    break;

                case R.id.button_signal:
                    if (slideView.getVisibility() == View.VISIBLE) {
                        hideSlidePanel();
                    }
                    cookieStateProvider.toggleStateView();
                    break;

                case R.id.view_rssi_ctrl: {
                    cookieStateProvider.readTxPower();
                    break;
                }

                case R.id.button_slide_close:
                    hideSlidePanel();
                    break;

                case R.id.button_action:
                    QuickTipView.QuickTipType tag = (QuickTipView.QuickTipType) view.getTag();
                    // Tip types without a case here (COOKIECALL, COOKIESIGNAL, ERROR_COOKIE) do
                    // nothing when their button is tapped.
                    switch (tag) {
                        case COOKIENAME:
                        case COOKIEALARM:
                        case COOKIEIMAGE:
                            Intent cookieIntent = new Intent(getActivity(), CookieInfoActivity.class);
                            cookieIntent.putExtra("Extra_Address", cookieStateProvider.getCookie().getAddress());
                            getActivity().startActivityForResult(cookieIntent, 9001);
                            break;

                        case USESILENTZONE:
                        case INSILENTZONE:
                            Intent silentIntent = new Intent(getActivity(), SilentZoneActivity.class);
                            silentIntent.putExtra("Extra_Address", cookieStateProvider.getCookie().getAddress());
                            getActivity().startActivity(silentIntent);
                            break;

                        case DISCONNECTED:
                            AlarmSoundService.getInstance(getActivity()).stopSound();
                            // Silences the disconnect alarm, then offers to report the cookie as
                            // lost.
                            setQuickTipType(QuickTipView.QuickTipType.PUTLOSTCOOKIE);
                            break;

                        case PUTLOSTCOOKIE:
                            // Both lost-cookie tasks read the account's email and password.
                            // Without an account the intro screen is shown instead.
                            if (cookieStateProvider.getAccount() == null) {
                                Intent intent = new Intent(getActivity(), IntroActivity.class);
                                startActivity(intent);
                            } else {
                                new LocateLostCookieTask().execute();
                            }
                            break;

                        case DELETELOSTCOOKIE:
                            new DeleteLostCookieTask().execute();
                            break;

                        case ERROR_DEVICE:
                            String address = cookieStateProvider.getCookie().getAddress();
                            CookieDatabase cookieDb = CookieDatabase.getInstance(getActivity());
                            // ERROR is stored before the connect screen opens. onActivityResult
                            // with code 9501 either refreshes or falls back to DISCONNECTED.
                            cookieDb.setConnectState(address, ConnectionState.ERROR);

                            Intent intent = new Intent(getActivity(), CookieConnectActivity.class);
                            intent.putExtra("Extra_Address", address);
                            // Started through the fragment, so the result comes back to this
                            // fragment's onActivityResult.
                            startActivityForResult(intent, 9501);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Reports the cookie as lost at its last known geofence position. The host data is read on the
     * background thread.
     */
    private class LocateLostCookieTask extends AsyncTask<Void, Void, BaseResponse> {

        protected BaseResponse doInBackground(Void... args) {
            ApiClient apiClient = new ApiClient(getActivity());

            CookieDevice cookie = cookieStateProvider.getCookie();
            CookieInfo account = cookieStateProvider.getAccount();
            GeofenceEvent location = cookieStateProvider.getLocation();

            BaseResponse result;
            // Without a location no request is made. A locally built response with statusCode -1
            // is returned, and onPostExecute then acts only on isSuccess.
            if (location == null) {
                CookieLogger.error(CookieLogger.LogTag.COOKIE_STATUS, "cookieGps null");
                result = new BaseResponse();
                result.statusCode = -1;
            } else {
                result = apiClient.putLostCookie(account.getEmail(),
                                                 account.getPassword(),
                                                 cookie.getAddress(),
                                                 cookie.getDeviceName(),
                                                 cookie.getNickname(),
                                                 0L,
                                                 location.getLatitude(),
                                                 location.getLongitude());
            }

            return result;
        }

        /**
         * Runs on the main thread. Success records netAsk as true and switches the tip to
         * DELETELOSTCOOKIE, the same choice bindCookie makes for that flag.
         */
        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);

            if (result.isSuccess()) {
                CookieDatabase cookieDb = CookieDatabase.getInstance(getActivity());
                cookieDb.setNetAsk(cookieStateProvider.getCookie().getAddress(), true);
                setQuickTipType(QuickTipView.QuickTipType.DELETELOSTCOOKIE);
            }
        }
    }

    private class DeleteLostCookieTask extends AsyncTask<Void, Void, BaseResponse> {

        /**
         * Withdraws the lost report using the account credentials and the cookie address and name.
         * Unlike the locate path, the click leading here does not check for an account first.
         */
        protected BaseResponse doInBackground(Void... args) {
            ApiClient apiClient = new ApiClient(getActivity());

            CookieInfo account = cookieStateProvider.getAccount();
            CookieDevice cookie = cookieStateProvider.getCookie();

            return apiClient.deleteLostCookie(account.getEmail(), account.getPassword(), cookie.getAddress(), cookie.getDeviceName());
        }

        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);

            // Success clears netAsk and offers a new report, mirroring LocateLostCookieTask.
            if (result.isSuccess()) {
                CookieDatabase cookieDb = CookieDatabase.getInstance(getActivity());
                cookieDb.setNetAsk(cookieStateProvider.getCookie().getAddress(), false);
                setQuickTipType(QuickTipView.QuickTipType.PUTLOSTCOOKIE);
            }
        }
    }

    /*
     * Animations
     */
    Animation.AnimationListener slideOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    /*
     * Handle Rssi Power
     */

    public void notifyTxPower(int power) {
        CookieLogger.verbose(CookieLogger.LogTag.UPDATE, "CookieStateFragment onTxPower");

        // Posting through the handler means the dialog is built and shown on the handler's thread,
        // whatever thread calls this.
        Message msg = handler.obtainMessage();
        msg.what = WHAT_INIT_POWER;
        msg.arg1 = power;
        handler.sendMessage(msg);
    }

    /**
     * Levels 1 to 4 map to list positions 0 to 3. For example, a current power of 3 preselects
     * "Medium", and a level of 0 gives -1, which preselects nothing.
     */
    public Dialog createTxPowerDialog(int currentPower) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final CharSequence[] items = {"Very Low", "Low", "Medium", "High"};

        builder.setTitle("Select Rssi")
            .setSingleChoiceItems(items, currentPower - 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CookieLogger.debug(CookieLogger.LogTag.UPDATE, "SingleChoiceItems - which = " + which);
                    // The list position is converted back to a 1-based level. Tapping "High"
                    // (which = 3) stores 4.
                    selectedTxPower = which + 1;
                }
            })
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // selectedTxPower stays -1 unless an item was tapped, so Ok without a new choice
                    // sends nothing.
                    if (selectedTxPower > 0) {
                        cookieStateProvider.adjustTxPower(selectedTxPower);
                    }
                    // Reset after every Ok, so the next dialog starts with no pending choice.
                    selectedTxPower = -1;
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel discards any tapped choice without sending it.
                    selectedTxPower = -1;
                }
            });

        return builder.create();
    }
}
