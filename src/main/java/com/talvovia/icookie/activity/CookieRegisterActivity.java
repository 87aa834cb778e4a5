/*
 * Runs the cookie registration wizard: six fragments are swapped in by index `step`, and the
 * fragments call back through CookieViewListener to move between steps, scan and connect. A scan
 * collects unregistered cookies with strong enough signal. When the scan finishes, the first entry
 * after sorting is selected and the connect screen opens. A successful connection stores the
 * cookie in CookieDatabase and opens MainActivity. A timeout, an empty scan, Bluetooth being off
 * or a failed connection sends the flow back to step `resumeStep + 1`. A Handler funnels these
 * outcomes onto the main thread through message codes 1001/1002 and 2001/2002.
 */
package com.talvovia.icookie.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.fragment.CookieViewListener;
import com.talvovia.icookie.fragment.RegisterConnectFragment;
import com.talvovia.icookie.fragment.RegisterGuideFragment;
import com.talvovia.icookie.fragment.RegisterReset2Fragment;
import com.talvovia.icookie.fragment.RegisterResetFragment;
import com.talvovia.icookie.fragment.RegisterScanFragment;
import com.talvovia.icookie.fragment.RegisterSelectFragment;
import com.talvovia.icookie.model.CookieBase;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.ConnectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 등록 화면으로, 기기 등록하는 화면을 담고 있는 구성요소
 */
public class CookieRegisterActivity extends ServiceAlertActivity implements CookieViewListener {

    /**
     * Indexed by step: 0 guideFragment, 1 resetFragment, 2 reset2Fragment, 3 scanFragment, 4
     * selectFragment, 5 connectFragment. showStep uses step directly as the index, so step must stay
     * within 0..5.
     */
    private Fragment[] fragments;
    private RegisterGuideFragment guideFragment;
    private RegisterResetFragment resetFragment;
    private RegisterReset2Fragment reset2Fragment;
    private RegisterScanFragment scanFragment;
    private RegisterSelectFragment selectFragment;
    private RegisterConnectFragment connectFragment;
    /**
     * Index into `fragments` of the screen being shown. It is changed directly by the button, the
     * handler and the callbacks, and each change is followed by showStep.
     */
    private int step;
    /**
     * resumeStep + 1 is the screen that a failed, empty or Bluetooth-off scan returns to.
     * startNordicReset sets it to 0, so the return is to step 1. startCsrReset sets it to 1, so the
     * return is to step 2.
     */
    private int resumeStep;
    private View layoutButtons;
    private Button nextButton;
    /**
     * Loaded once in onCreate and used only to keep already registered addresses out of scan
     * results.
     */
    private ArrayList<CookieDevice> registeredCookies;
    /**
     * Null when no scan is collecting. It is set by startScan, and reset to null by the next
     * button and after onScanFinished consumes it. A null list makes onScanFinished ignore the end
     * of a scan.
     */
    private ArrayList<CookieBase> scannedCookies;
    /**
     * Cookie picked from the last scan. onDisconnected clears it, so only the first disconnect of
     * that cookie schedules the 2002 failure handling.
     */
    private CookieBase selectedCookie;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    // 블루투스 스캔 타임아웃
                    cookieService.stopScan();
                    break;
                case 1002:
                    // 검색된 쿠키 없음
                    step = resumeStep + 1;
                    showStep();
                    break;
                case 2001:
                    // 쿠키 연결 완료
                    connectFragment.showConnecting();
                    break;
                case 2002:
                    // 쿠키 연결 실패
                    connectFragment.stopAnimation();
                    Toast.makeText(CookieRegisterActivity.this, R.string.cookie_not_register, Toast.LENGTH_SHORT).show();
                    step = resumeStep + 1;
                    showStep();
                    // The Bluetooth settings dialog is offered only for disconnect reasons 1004
                    // and 5001. Other reasons only show the toast and return to the step.
                    if (msg.arg1 == 1004 || msg.arg1 == 5001) {
                        // 블루투스 설정으로 안내
                        showBluetoothSettingsDialog();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookie_register);

        requestRequiredPermissions();

        layoutButtons = findViewById(R.id.layout_button);
        nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the button while scanning or choosing cancels the scan. Clearing
                // `scannedCookies` first makes a late onScanFinished do nothing.
                if (step == 3 || step == 4) {
                    scannedCookies = null;
                    cookieService.stopScan();
                    step = 0;
                    showStep();
                    return;
                }
                // Step 1 jumps to 3, skipping the second reset screen (1 → 3). Every other step
                // advances by one, for example 0 → 1 and 2 → 3.
                if (step == 1) {
                    step += 2;
                } else {
                    step++;
                }
                showStep();
            }
        });

        // 프래그먼트 생성
        guideFragment = new RegisterGuideFragment();
        resetFragment = new RegisterResetFragment();
        reset2Fragment = new RegisterReset2Fragment();
        scanFragment = new RegisterScanFragment();
        selectFragment = new RegisterSelectFragment();
        connectFragment = new RegisterConnectFragment();
        step = 0;
        fragments = new Fragment[]{guideFragment, resetFragment, reset2Fragment, scanFragment, selectFragment, connectFragment};

        // Only the first screen is added without the back stack. Later screens arrive through
        // showStep's replace.
        Fragment firstFragment = fragments[step];
        getFragmentManager().beginTransaction().add(R.id.layout_content, firstFragment).commit();

        registeredCookies = CookieDatabase.getInstance(this).getAllCookies();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a pending scan timeout, so stopScan is not triggered from the handler after the
        // activity stops.
        handler.removeMessages(1001);
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on every step except the first, which closes the activity, and the
        // resume step, which returns to the guide. Because super is never called, the fragment
        // back stack built by showStep is not popped by the back key.
        if (step == 0) {
            finish();
        } else if (step == resumeStep + 1) {
            step = 0;
            showStep();
        }
    }

    @Override
    public void setButtonBar(int visibility, String text) {
        layoutButtons.setVisibility(visibility);
        nextButton.setText(text);
    }

    @Override
    public void startScan() {
        // 블루투스 스캔 시작
        if (cookieService.isBluetoothEnabled()) {
            // The 1001 message stops the scan after 10 000 ms (1000 * 10). The service's scan end
            // then reaches onScanFinished. The list is created before startScan so the first
            // onCookieScan has somewhere to add.
            handler.sendEmptyMessageDelayed(1001, 1000 * 10);
            scannedCookies = new ArrayList<>();
            cookieService.startScan();
        } else {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            step = resumeStep + 1;
            showStep();
        }
    }

    @Override
    public void connectSelectedCookie() {
        // 선택된 쿠키에 연결
        if (selectedCookie != null) {
            // Removing the address first means the connection is made fresh. `true` and `0` are
            // passed through to the service unchanged.
            cookieService.removeDevice(selectedCookie.getAddress());
            cookieService.connectDevice(selectedCookie.getAddress(), true, 0);
        }
    }

    @Override
    public void openShop() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://shopping.naver.com/search/all_search.nhn?query=icookie&iq=&cat_id=&frm=NVSHSRC"));
        startActivity(intent);
    }

    @Override
    public void startCsrReset() {
        resumeStep = 1;
        step = 2;
        showStep();
    }

    @Override
    public void startNordicReset() {
        resumeStep = 0;
        step = 1;
        showStep();
    }

    @Override
    public void onCookieScan(String address, String name, int rssi) {
        if(name == null || name.length() <= 0)
            return;

        // Duplicate detection below relies on CookieBase equality, so a rescanned device updates
        // its existing entry instead of adding a second one.
        CookieBase base = new CookieBase(address, name, rssi);

        for (CookieDevice registeredCookie : registeredCookies) {
            if (registeredCookie.getAddress().equals(address)) {
                // Forcing rssi to -999 makes the threshold test reject already registered
                // addresses.
                rssi = -999;
                break;
            }
        }

        // 신호가 -55 이하이거나 이미 등록된 쿠키는 무시
        if (rssi > -55) {
            CookieLogger.error(CookieLogger.LogTag.UPDATE, "onCookieScan() : address = " + address + ", name = " + name + ", rssi = " + rssi);
            // 새로운 등록 아이템 또는 이전 아이템의 신호 정보를 갱신
            if (!scannedCookies.contains(base)) {
                scannedCookies.add(base);
            } else {
                int position = scannedCookies.indexOf(base);
                scannedCookies.get(position).setRank(rssi);
            }
        }

    }

    @Override
    public void onScanFinished() {
        // 스캔이 완료된 다음
        if(scannedCookies != null) {
            // The list is ordered by CookieBase.rankComparator, which is fed by setRank, and only
            // the element at index 0 is connected.
            Collections.sort(scannedCookies, CookieBase.rankComparator);
            switch (scannedCookies.size()) {
                case 0:
                    // 등록할 쿠키가 없음
                    handler.sendEmptyMessage(1002);
                    scannedCookies = null;
                    break;
                default:
                    // 첫 번째 쿠키를 선택하여 연결 화면으로 넘어감
                    selectedCookie = scannedCookies.get(0);
                    step = 5;
                    showStep();
                    scannedCookies = null;
                    break;
            }
        }
    }

    @Override
    public void onConnected(final String address, String name) {
        // 쿠키 등록이 완료됨
        handler.sendEmptyMessage(2001);
        final CookieDatabase db = CookieDatabase.getInstance(CookieRegisterActivity.this);
        final CookieDevice cookie = new CookieDevice(address, name, null);
        cookie.setState(ConnectionState.CONNECTED);
        // The formatted current time is parsed as a long. timestampFormat must therefore produce
        // only digits, or parseLong throws and the cookie is not inserted.
        cookie.setConnectTime(Long.parseLong(CookieUtils.timestampFormat.format(new Date())));
        db.insertCookie(cookie);
        CookieEventManager.getInstance().notifyCookieState(cookie, address);
        // The activity finishes immediately after MainActivity starts, so the connect screen's
        // showConnecting from message 2001 may never be visible.
        CookieEventManager.getInstance().onAppStopped();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDisconnected(String address, int reason) {
        // 쿠키 등록이 실패한 경우, 연결을 끊어 다시 등록하도록 함
        if (selectedCookie != null && selectedCookie.getAddress().equals(address)) {
            selectedCookie = null;
            cookieService.disconnectDevice(address, false);
            cookieService.removeDevice(address);

            // The failure screen and toast are posted 3000 ms later. The disconnect reason travels
            // in `arg1` so the handler can decide on the settings dialog.
            int delay = 3000;
            Message message = handler.obtainMessage();
            message.what = 2002;
            message.arg1 = reason;
            handler.sendMessageDelayed(message, delay);
        }
    }

    private void showStep() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // Replaces the content with `fragments[step]`, so `step` must already be set to a value
        // from 0 to 5 before the call.
        transaction.replace(R.id.layout_content, fragments[step]);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showBluetoothSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.regi_alert_title);
        builder.setMessage(R.string.regi_alert_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.regi_alert_btn_bt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                try {
                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    // The settings screen is opened in its own cleared task. If no
                                    // activity handles the action, the exception is swallowed and
                                    // nothing opens.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        }).show();
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }

    private void requestRequiredPermissions() {
        final Handler handler = new Handler();
        // The check runs 500 ms after onCreate. The full permission list is requested with code 10
        // only when location, camera or audio is missing and no rationale is due for BLUETOOTH.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int access_fine_location = android.support.v4.content.ContextCompat.checkSelfPermission(CookieRegisterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int camera = android.support.v4.content.ContextCompat.checkSelfPermission(CookieRegisterActivity.this, Manifest.permission.CAMERA);
                int record_audio = android.support.v4.content.ContextCompat.checkSelfPermission(CookieRegisterActivity.this, Manifest.permission.RECORD_AUDIO);
                if ((access_fine_location != PackageManager.PERMISSION_GRANTED ||
                        camera != PackageManager.PERMISSION_GRANTED ||
                        record_audio != PackageManager.PERMISSION_GRANTED) &&
                        !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(CookieRegisterActivity.this, Manifest.permission.BLUETOOTH)) {

                    android.support.v4.app.ActivityCompat.requestPermissions(CookieRegisterActivity.this, new String[]{
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.INTERNET,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                    }, 10);
                }


            }
        }, 500);

    }

}
