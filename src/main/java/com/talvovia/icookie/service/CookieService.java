/*
 * Runs an Android service that drives Bluetooth LE links to tag devices. It scans, connects, reads
 * and writes GATT characteristics, and hosts a small local GATT server. Most BleClient requests
 * become BleOperation entries on a bounded deque, and one command thread takes them in turn: each
 * runs a TimedLatch whose check issues the Bluetooth call, then waits until a GATT, scan or
 * handler path calls releaseWithNoCheck. Platform callbacks and a background HandlerThread share
 * mRunning, mDeviceToConnect, the mode flags and the address-keyed map of open clients. Every
 * result fans out through the on... methods to CookieEventManager and to each registered
 * BleEventListener.
 */
package com.talvovia.icookie.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.api.LocationManager2;
import com.talvovia.icookie.model.ConnectionState;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The service is both the BleClient handed to bound callers and a BleEventListener itself, so its
 * own Bluetooth callbacks report through the same on... methods that listeners receive.
 */
public class CookieService 
	extends Service
	implements BleClient, 
					BleEventListener {
	
	/**
	 * Two-byte values sent by writeTxPower; row level-1 is used for level 1 to 4.
	 */
	private static byte[][] txPowerLevels = {
		{ 0x01 , 0x00},
		{ 0x02 , 0x00},
		{ 0x03 , 0x00},
		{ 0x04 , 0x00}
	};
	
	// ConnectionParameters
	private static byte[][] connectionParams = {
		{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 },
		{(byte) 0x01, (byte) 0x5e, (byte) 0x00, (byte) 0x96, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0xf4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01 },
		{(byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x05, (byte) 0x03, (byte) 0xe8, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01 },
		{(byte) 0x00, (byte) 0x96, (byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x03, (byte) 0x02, (byte) 0x58, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01 },
		{(byte) 0x00, (byte) 0x64, (byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0xf4, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01 }
	};
	
	//AlternativeParameters
	private static byte[][] connectionParamsAlt = {
		{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 },
		{(byte) 0x01, (byte) 0x5e, (byte) 0x00, (byte) 0x96, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0xf4, (byte) 0x00, (byte) 0x01, (byte) 0x13, (byte) 0x88, (byte) 0x01, (byte) 0x68, (byte) 0x00, (byte) 0x01 },
		{(byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x05, (byte) 0x03, (byte) 0xe8, (byte) 0x00, (byte) 0x02, (byte) 0x27, (byte) 0x10, (byte) 0x00, (byte) 0xb4, (byte) 0x00, (byte) 0x01 },
		{(byte) 0x00, (byte) 0x96, (byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x03, (byte) 0x02, (byte) 0x58, (byte) 0x00, (byte) 0x01, (byte) 0x27, (byte) 0x10, (byte) 0x00, (byte) 0xb4, (byte) 0x00, (byte) 0x01 },
		{(byte) 0x00, (byte) 0x64, (byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0xf4, (byte) 0x00, (byte) 0x01, (byte) 0x13, (byte) 0x88, (byte) 0x01, (byte) 0x68, (byte) 0x00, (byte) 0x01 }
	};
	
	// WHAT : Handler
	private static final int WHAT_CHECK_CONNECT = 2001;
	/**
	 * Sent 2000 ms after a legacy-mode server write during a CONNECT. The message obj holds the
	 * writer's address so the handler can match it with runningFor.
	 */
	private static final int WHAT_CHECK_DISCONNECT = 2002;
	/**
	 * Drives RSSI polling every 2000 ms while readRssi(address, true) is in effect; each pass
	 * issues one readRemoteRssi whose answer reaches onRssi.
	 */
	private static final int WHAT_READ_RSSI = 3001;
	/**
	 * Handled by queuing a link-loss alert write of level 0x02 for the address carried in obj.
	 */
	private static final int WHAT_PLAY_LOCATE = 2011;
	/**
	 * Fires 10000 ms after connect() starts its scan. It stops the scan, then either retries
	 * connectGatt after a strong scan hit or reports reason 1003.
	 */
	private static final int WHAT_CHECK_PERIOD = 1000;
	/**
	 * Posted from the server callback's onServiceAdded with the added BluetoothGattService in obj.
	 */
	private static final int WHAT_GATT_SERVICE = 1001;
	/**
	 * Posted by notifyKeyPress with its Bundle in obj; pending ones are removed before each post,
	 * so only the latest request is handled.
	 */
	private static final int WHAT_SET_NOTIFICATON = 4000;
	
	// Binder
	private final IBinder binder =  new CookieBinder();
	
	// Variables
	private BluetoothManager mBluetoothManager;
	/**
	 * Taken from mBluetoothManager in initBluetooth, which onCreate calls after the command thread
	 * has started.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Created with capacity 10, so putLast and putFirst block the caller while ten operations
	 * wait. putFirst lets getState and stopScan run ahead of waiting work.
	 */
	private LinkedBlockingDeque<BleOperation> mCommandQueue;
	/**
	 * Looper thread that runs every WHAT_ message, so delayed checks never run on the caller's or
	 * the command thread.
	 */
	private HandlerThread mEventCallbackThread;
	private Handler mEventCallback;
	
	/**
	 * Cached flags passed to onFlagsChanged; mStateReceiver and refreshConnectivityState refresh
	 * them.
	 */
	private boolean mLocationOn;
	private boolean mNetworkOn;
	/**
	 * Set by each connectDevice. Together with mLegacyMode it decides whether service discovery
	 * also reads a 180a characteristic. respondDisconnect clears it on its retry path.
	 */
	private boolean mKeepReconnect;
	/**
	 * Chosen per request in connectDevice. When true, respondDisconnect retries a failed CONNECT
	 * once, and a server write finishes a connect only after a 2000 ms recheck. It is cleared on
	 * that retry and for Cookie-named devices.
	 */
	private boolean mLegacyMode;
	/**
	 * Raised by the LE scan callback on a strong hit of mDeviceToConnect and consumed by the
	 * WHAT_CHECK_PERIOD handler.
	 */
	private boolean mNeedToRetryConnect;
	/**
	 * Read by the scan callback to pick its RSSI threshold.
	 */
	private boolean mCalibrateRssi;
	/**
	 * Set by disconnectDevice. The next DISCONNECTED updateNotification consumes it and drops the
	 * foreground notification instead of showing a new one.
	 */
	private boolean mDisconnectForce;
	/**
	 * Set by the retry latch's check and cleared in its onPending. While set, a client
	 * STATE_CONNECTED reports a connect and then tears the link down at once.
	 */
	private boolean mConnectingQuintic;

	/**
	 * Consumes mCommandQueue one operation at a time; onDestroy interrupts it to end its loop.
	 */
	private Thread mCommandThread;
	/**
	 * Operation the command thread is executing, null between operations. The command thread
	 * writes it, while callbacks and the handler read it; runningFor copies it to a local before
	 * testing it.
	 */
	private BleOperation mRunning;
	/**
	 * Target of the latest connect or retry latch. connectGatt, the scan callback and the
	 * WHAT_CHECK_PERIOD retry all read it.
	 */
	private BluetoothDevice mDeviceToConnect;
	/**
	 * Local GATT server opened by mTimedLatchSetGattService. Every client teardown also calls
	 * cancelConnection on it.
	 */
	private BluetoothGattServer mBluetoothGattServer;
	/**
	 * Last newState from the server callback, for whichever device changed. A client
	 * STATE_CONNECTED goes on to discoverServices only while this is STATE_CONNECTED.
	 */
	private int mGattServerConnectionState;
	/**
	 * Large icons for updateNotification, decoded once in onCreate.
	 */
	private Bitmap mNotifyImageConnect;
	private Bitmap mNotifyImageDisconnect;
	private Bitmap mNotifyImageError;
	
	/**
	 * Device polled by WHAT_READ_RSSI; null makes the read latch return false and so ends the
	 * polling.
	 */
	private String mRssiAddress;
	/**
	 * Addresses whose connect request is still open. connectDevice refuses duplicates, and
	 * finishConnect and respondDisconnect remove entries. It is synchronized because queue callers
	 * and Bluetooth callbacks touch it from different threads.
	 */
	private Set<String> mConnectingAddress;
	/**
	 * One open client per device address. Every teardown removes the entry before calling close,
	 * so the later STATE_DISCONNECTED callback finds no entry and does not report a second loss.
	 */
	private Map<String, BluetoothGatt> mBluetoothGattClients;
	
	/**
	 * Copy-on-write set, so the dispatch loops can iterate while listeners register or unregister;
	 * a listener added twice is held once.
	 */
	private Set<BleEventListener> mCallbacks;
	/**
	 * Created in onCreate; most events reach it before they reach the listeners.
	 */
	private CookieEventManager mCookieEventManager;
	
	/**
	 * Runs every WHAT_ message on mEventCallbackThread. It returns false in every case, so the
	 * Handler also calls its own handleMessage, which does nothing for a plain Handler.
	 */
	private Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			
			switch( message.what ) {
				// The server is built in two steps. When the 1802 service has been added, a 1803
				// service with its own 2a06 characteristic is added next. When any other service
				// lands, the running GATTSERVER operation is released, so the command thread moves
				// on only after both services exist.
				case WHAT_GATT_SERVICE: {
					BluetoothGattService service = (BluetoothGattService) message.obj;
					
					if( service == null ) {
						CookieLogger.e(CookieLogger.Tag.CS, "ConnectHandler() - service is null");

						return false;
					}
					
					if(service.getUuid().toString().equals("00001802-0000-1000-8000-00805f9b34fb")) {
						
						BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
								UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
								 BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
								 BluetoothGattCharacteristic.PERMISSION_WRITE);
						// Stores the value 2 as one UINT8 at offset 0.
						characteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0x0000);
						BluetoothGattService newService = new BluetoothGattService(
								UUID.fromString("00001803-0000-1000-8000-00805f9b34fb"),
								 BluetoothGattService.SERVICE_TYPE_PRIMARY);
						newService.addCharacteristic(characteristic);
						
						mBluetoothGattServer.addService(newService);
					}
					else {
						if( mRunning != null && mRunning.getType() == BleOperation.E_Action.GATTSERVER ) {
							mRunning.releaseWithNoCheck();
						}
					}
					
					break;
				}
				// The stop-scan latch runs first, which ends the connect-time scan and reports
				// onScanFinished before the retry decision.
				case WHAT_CHECK_PERIOD: {
					mTimedLatchStopScan.check( null );
					if( mNeedToRetryConnect ) {
						mNeedToRetryConnect = false;
						// Closes and drops the previous client for the same address, so
						// connectGatt's put replaces it instead of leaving a second open client
						// for the device.
						BluetoothGatt stale = mBluetoothGattClients.remove(mDeviceToConnect.getAddress());
						if( stale != null )
							stale.close();
						connectGatt();
						break;
					}
					// No strong scan hit came in during the 10000 ms window. The connect is passed
					// to respondDisconnect with 1003, which retries once in legacy mode and
					// reports otherwise.
					String address = mRunning.getBundle().getString("Extra_Address");
					respondDisconnect(address, 1003);
					break;
				}
				// Reruns the connect latch with the running operation's own bundle, after
				// respondDisconnect's legacy retry scheduled it.
				case WHAT_CHECK_CONNECT:
					if( mRunning != null )
						mTimedLatchConnect.check( mRunning.getBundle() );
					break;
				case WHAT_CHECK_DISCONNECT: {
					// Acts only while the connect of the device that wrote still runs.
					BleOperation running = runningFor( (String) message.obj );
					if( running != null && running.getType() == BleOperation.E_Action.CONNECT )
						mTimedLatchDisconnect.check( running.getBundle() );
					break;
				}
				case WHAT_PLAY_LOCATE: {
					String address = (String) message.obj;
					writeLinkLossAlert( address, 0x02 );
					break;
				}
				// The next poll is scheduled only after a read was actually issued, so a cleared
				// address or a missing client ends the loop.
				case WHAT_READ_RSSI:
					if( mTimedLatchReadRssi.check( null ) ) {
						mEventCallback.sendEmptyMessageDelayed( WHAT_READ_RSSI, 2000 );
					}
					break;
				// Only the newest key-press request is handled here, because notifyKeyPress
				// removes pending ones before each post.
				case WHAT_SET_NOTIFICATON: {
					CookieLogger.v(CookieLogger.Tag.CS, "Handler WHAT_SET_NOTIFICATON");

					Bundle bundle = (Bundle) message.obj;
					mTimedLatchSetNotification.check(bundle);

					break;
				}
				default:
					break;

			}
			return false;
		}
	};
	
	/**
	 * Backs STARTSCAN. While that operation is running, the scan callback forwards every hit to
	 * onCookieScan.
	 */
	private TimedLatch mTimedLatchStartScan = new TimedLatch (30000L) {

		@Override
		public boolean check(Bundle bundle) {
			 // Returns true, so this operation is expected to stay running until stopScan releases
			 // it and puts STOPSCAN at the front of the queue.
			 mBluetoothAdapter.startLeScan(mLeScanCallback);
			 
			 return true;
		}
		
		@Override
		public boolean onPending(Bundle bundle) {
			// When the base onPending reports true, the scan is ended through stopScan.
			boolean bRet = super.onPending(bundle);
			if (bRet) {
				stopScan();
			}
			return bRet;
		}
		
	};
	
	/**
	 * Stops scanning and reports onScanFinished. It is called directly from the period check, the
	 * connect and retry teardowns, and the scan callback, as well as through STOPSCAN operations.
	 */
	private TimedLatch mTimedLatchStopScan = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			onScanFinished();

			return false;
		}
		
	};
	
	/**
	 * 현재 주변 l iCookie Device 상태 get
	 */
	private TimedLatch mTimedLatchGetState = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			// Maps the system's GATT state for the stored client to CONNECTED or DISCONNECTED, and
			// uses UNKNOWN when the address is empty or has no client. Each path calls
			// onCookieState exactly once, with a null address when none was given.
			ConnectionState connectionState = ConnectionState.UNKNOWN;

			String address = bundle.getString("Extra_Address");
			if( address != null && address.length() > 0 ) {
				BluetoothGatt gatt = mBluetoothGattClients.get(address);
				if( gatt == null ) {
					CookieLogger.e(CookieLogger.Tag.CS, "getState() - mBluetoothGatts find fail : " + address );
					onCookieState(address, connectionState);
				}
				else {
					BluetoothDevice device = gatt.getDevice();
					ConnectionState deviceState;
					if (mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
						deviceState = ConnectionState.CONNECTED;
					}
					else {
						deviceState = ConnectionState.DISCONNECTED;
					}
					
					CookieLogger.d(CookieLogger.Tag.CS, "getState() - address = " + address + " + state = " + deviceState );
					onCookieState(address, deviceState);
				}
			}
			else {
				CookieLogger.e(CookieLogger.Tag.CS, "getState() - address error");
				onCookieState(null, connectionState);
			}
			
			return false;
		}};
		
	/**
	 * 연결을 시작
	 */
	private TimedLatch mTimedLatchConnect = new TimedLatch (18000L) {

		@Override
		public boolean check(Bundle bundle) {
			CookieLogger.e(CookieLogger.Tag.CS, "mExecutorConnect : execute");
			
			// Bluetooth off, a null adapter or a missing address returns false without any
			// onDisconnected report, so mConnectingAddress keeps the address.
			String address = bundle.getString("Extra_Address");
			if( mBluetoothAdapter == null || address == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "mExecutorConnect : bluetooth or address error");
				return false;
			}
			
			if ( mBluetoothAdapter.isEnabled() == false) {
				CookieLogger.e(CookieLogger.Tag.CS, "mExecutorConnect : bluetooth disabled, address : " + address );
				return false;
			}
			
			// Any client already open for this address is torn down before a new connectGatt. It
			// is removed from the map first, then its server link is cancelled, then it is
			// disconnected and closed.
			BluetoothGatt gatt = mBluetoothGattClients.get(address);
			if (gatt != null && address.equalsIgnoreCase(gatt.getDevice().getAddress())) {
				CookieLogger.v(CookieLogger.Tag.CS, "mExecutorConnect : mBluetoothGattClients.remove() - address : " + address);

				mBluetoothGattClients.remove( address );
				mBluetoothGattServer.cancelConnection(gatt.getDevice());
				gatt.disconnect();
				gatt.close();
			}
			
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice( address );
			if (device == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "mExecutorConnect : mBluetoothAdapter.getRemoteDevice error : " + address);

				return false;
			}
			
			mDeviceToConnect = device;			
			// Cookie-named devices always connect in non-legacy mode, whatever
			// connectDevice chose.
			if( CookieUtils.isCookieName(device.getName())) {
				mLegacyMode = false;
			}
			
			// connectGatt opens the client, and connect() also starts an LE scan with a 10000 ms
			// WHAT_CHECK_PERIOD check. A first attempt that does not connect can then be retried
			// when the device is heard nearby.
			connectGatt();
			connect();
			
			return true;
		}
		
		@Override
		public boolean onPending(Bundle bundle) {
			// The pending WHAT_CHECK_PERIOD check is cancelled in every case. When the base
			// reports true, the scan is stopped and the disconnect latch, which itself calls
			// respondDisconnect with 1002, runs before the 1004 report.
			boolean bRet = super.onPending(bundle);
			mEventCallback.removeMessages(WHAT_CHECK_PERIOD);

			CookieLogger.e(CookieLogger.Tag.CS, "mExecutorConnect : stopped");

			if (bRet) {
				CookieLogger.e(CookieLogger.Tag.CS, "mExecutorConnect : stopped mRunning ");

				mTimedLatchStopScan.check(null);
				mTimedLatchDisconnect.check(bundle);
				String address = bundle.getString("Extra_Address");
				respondDisconnect(address, 1004);
			}
			return bRet;
		}
	};
	
	/**
	 * Backs reconnect(). Each early failure reports its own reason (2001, 2002, 2003, 3001) and
	 * still calls connect(), which starts the scan and the 10000 ms period check.
	 */
	private TimedLatch mTimedLatchConnectRetry = new TimedLatch (4000L) {

		@Override
		public boolean check(Bundle bundle) {
			String address = bundle.getString("Extra_Address");
			if( mBluetoothAdapter == null || address == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "connect : bluetooth or address error");
				respondDisconnect(address, 2001);
				
				connect();
				return false;
			}
			
			if ( mBluetoothAdapter.isEnabled() == false) {
				CookieLogger.e(CookieLogger.Tag.CS, "connect : bluetooth disabled, address : " + address );
				respondDisconnect(address, 2002);
				
				connect();
				return false;
			}
			
			BluetoothGatt gatt = mBluetoothGattClients.get(address);
			// Unlike the first connect latch, an existing client for the address counts as a
			// failure here. It is torn down and reported as 2003 instead of being replaced.
			if (gatt != null && address.equalsIgnoreCase(gatt.getDevice().getAddress()) ) {
				CookieLogger.v(CookieLogger.Tag.CS, "mBluetoothGattClients.remove() - address : " + address);
				
				mBluetoothGattClients.remove( address );
				mBluetoothGattServer.cancelConnection(gatt.getDevice());
				gatt.disconnect();
				gatt.close();
				respondDisconnect(address, 2003);
				
				connect();
				return false;
			}
			
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "connect : mBluetoothAdapter.getRemoteDevice error : " + address);
				respondDisconnect(address, 3001);
				
				connect();
				return false;
			}
			
			// On success this path calls only connectGatt and starts no scan. The flag makes the
			// client callback finish the connect and then drop the link with reason 4001.
			mConnectingQuintic = true;
			mDeviceToConnect = device;
			
			connectGatt();
			
			return true;
		}
		
		@Override
		public boolean onPending(Bundle bundle) {
			// Clears the Quintic flag in every case, so later connects follow the normal
			// service-discovery path.
			boolean bRet = super.onPending(bundle);
			mConnectingQuintic = false;
			mEventCallback.removeMessages(WHAT_CHECK_PERIOD);
			
			if (bRet) {
				mTimedLatchStopScan.check(null);
				mTimedLatchDisconnect.check(bundle);
				String address = bundle.getString("Extra_Address");
				respondDisconnect(address, 1004);
			}
			return bRet;
		}
	};
	
	/**
	 * 연결 해지 
	 */
	private TimedLatch mTimedLatchDisconnect = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			// Both branches report reason 1002. When a client exists it is removed from the map
			// before close, so the later STATE_DISCONNECTED callback sees no entry and stays
			// quiet.
			String address = bundle.getString("Extra_Address");
			BluetoothGatt gatt = mBluetoothGattClients.get(address);
			if (gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "disconnect() - mBluetoothGatts find fail : " + address );
				
				respondDisconnect(address, 1002);
			}
			else {
				CookieLogger.e(CookieLogger.Tag.CS, "disconnect() - address = " + address );

				mBluetoothGattClients.remove( address );
				mBluetoothGattServer.cancelConnection(gatt.getDevice());
				gatt.disconnect();
				gatt.close();
				respondDisconnect(address, 1002);
			}
			return false;
		}
		
	};
	
	private TimedLatch mTimedLatchRemove = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			BluetoothDevice device = null;
			String address = bundle.getString("Extra_Address");
			// removeBond is reached by reflection; (Class[]) null asks for a method with no
			// parameters. Any exception, a null device included, is logged and onRemove still
			// runs.
			try {
				device = mBluetoothAdapter.getRemoteDevice(address);
				if (device == null) {
					CookieLogger.e(CookieLogger.Tag.CS, "ExecutorRemove() - device is null");
				}
				CookieLogger.d(CookieLogger.Tag.CS, "ExecutorRemove() - Start Un-Pairing...");
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
			} catch (Exception e) {
				CookieLogger.e(CookieLogger.Tag.CS, e.getMessage() );
			}
			// onRemove also stops the foreground notification once the event manager reports no
			// cookies left.
			onRemove(address);
			
			return false;
		}};
	
	/**
	 * rssi read
	 */
	private TimedLatch mTimedLatchReadRssi = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			// Reads the address shared with readRssi rather than the bundle; the result arrives in
			// the client callback's onReadRemoteRssi.
			if( mRssiAddress == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "ExecutorReadRssi() : Address is null");
				return false;
			}
			
			BluetoothGatt gatt = mBluetoothGattClients.get(mRssiAddress);
			if( gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "ExecutorReadRssi() : gatt is null");
				return false;
			}
			gatt.readRemoteRssi();
			
			// true means a read was issued; only then does WHAT_READ_RSSI reschedule
			// itself.
			return true;
		}
	};
	
	/**
	 * 칩을 지정하는 과정으로 Read를 요청한다.
	 */
	private TimedLatch mTimedLatchReadCharacteristic = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			
			// Every path that cannot issue a read calls dispatchReadResult with null. TX power and
			// LED listeners then get -1, and alarm listeners get 0 as they would after a real
			// read. An issued read reports later from onCharacteristicRead.
			String address = bundle.getString("Extra_Address");
			String groupUuid = bundle.getString("Extra_GroupUuid");
			String childUuid = bundle.getString("Extra_ChildUuid");
			boolean result = false;
			
			BluetoothGatt gatt = mBluetoothGattClients.get(address);
			if (gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "readCharacteristic() - mBluetoothGatts find fail : " + address );
				dispatchReadResult( address, childUuid, null );
				return false;
			}
					
			BluetoothGattService service = gatt.getService(UUID.fromString(groupUuid));
			if (service == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "readCharacteristic() - service not found : " + groupUuid);
				dispatchReadResult( address, childUuid, null );
				return false;
			}
			
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(childUuid));
			if (characteristic == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "readCharacteristic() - characteristic not found : " + childUuid);
				dispatchReadResult( address, childUuid, null );	
			}
			else {
				// A false return means the stack refused the read at once, so no callback will
				// follow; the null dispatch below stands in for it.
				result = gatt.readCharacteristic(characteristic);
				CookieLogger.d(CookieLogger.Tag.CS, "readCharacteristic() - address : " + address + ", result : " + result + ", childUuid : " + childUuid );

				if( result == false )
					dispatchReadResult( address, childUuid, null );	
			}
			
			// Returns false on every path, including when a read was issued.
			return false;
		}
		
		
	};
	
	/**
	 * 해당 칩으로 Write를 요청한다.
	 */
	private TimedLatch mTimedLatchWriteCharacteristic = new TimedLatch (300L) {

		@Override
		public boolean check(Bundle bundle) {
			String address = bundle.getString("Extra_Address");
			String groupUuid = bundle.getString("Extra_GroupUuid");
			String childUuid = bundle.getString("Extra_ChildUuid");
			// Defaults to WRITE_TYPE_DEFAULT; writeImmediateAlert passes WRITE_TYPE_NO_RESPONSE.
			int writeType = bundle.getInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			int alertLevel = 0;
			// The same key, Extra_AlertLevel, carries either an int level or, when
			// Extra_Value_Type is true, a byte array as sent by writeTxPower.
			boolean targetMode = bundle.getBoolean("Extra_Value_Type", false);
			byte[] valueArray = null;
			 
			if( targetMode == true  ) {
				valueArray = bundle.getByteArray("Extra_AlertLevel");
			}
			else {
				alertLevel = bundle.getInt("Extra_AlertLevel");
			}
			
			BluetoothGatt gatt = mBluetoothGattClients.get( address );
			if (gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "WriteCharacteristic() - mBluetoothGatts find fail : " + address );
				dispatchWriteComplete(address, childUuid, null );
				return false;
			}
			
			String deviceName = gatt.getDevice().getName();
			// This early return also skips dispatchWriteComplete, so the skipped write neither
			// reads anything back nor releases the running operation from this method.
			if( ("iFOUND".equals(deviceName) || "Quintic PROXR".equals(deviceName)) &&
				alertLevel == 0x01 && 
				!childUuid.equalsIgnoreCase("13bce641-a857-11e4-b3b4-080027629cc4")) {					
				// alert level 1 is not written to these devices
				return true;
			}
			
			BluetoothGattService service = gatt.getService(UUID.fromString(groupUuid));
			if (service == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "WriteCharacteristic() - service is null");
				dispatchWriteComplete(address, childUuid, null );
				
				return false;
			}
			
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(childUuid));
			if (characteristic == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "WriteCharacteristic() - characteristic is null");
				dispatchWriteComplete(address, childUuid, null );
				
				return false;
			}
			
			// The write type is set before the value. The value is either the array as given or
			// one UINT8 at offset 0, so level 0x02 becomes the single byte 02.
			characteristic.setWriteType(writeType);
			if( targetMode == true ) {
				characteristic.setValue( valueArray );
			}
			else {
				characteristic.setValue(alertLevel, BluetoothGattCharacteristic.FORMAT_UINT8, 0);	
			}
			
			CookieLogger.d(CookieLogger.Tag.CS, "WriteCharacteristic() getValue - " + characteristic.getValue());

			// On success the result arrives in onCharacteristicWrite, which calls
			// dispatchWriteComplete; a false return dispatches null at once instead.
			boolean result = gatt.writeCharacteristic(characteristic);
			CookieLogger.d(CookieLogger.Tag.CS, "WriteCharacteristic() - " + address + " status=" + result);

			if( result == false)
				dispatchWriteComplete(address, childUuid, null );
			
			return true;
		}
		
		
	};
	
	private TimedLatch mTimedLatchSetNotification = new TimedLatch () {

		@Override
		public boolean check(Bundle bundle) {
			
			// Runs on the handler thread through WHAT_SET_NOTIFICATON, not through the command
			// queue, so it can overlap a running operation.
			String address = bundle.getString("Extra_Address");
			String groupUuid = bundle.getString("Extra_GroupUuid");
			String childUuid = bundle.getString("Extra_ChildUuid");
			boolean enable = bundle.getBoolean("Extra_KeyPress");
			
			BluetoothGatt gatt = mBluetoothGattClients.get( address );
			if (gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "setCharacteristicNotification() - mBluetoothGatts find fail : " + address );
				return false;
			}
			
			BluetoothGattService service = gatt.getService(UUID.fromString(groupUuid));
			if (service == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "setCharacteristicNotification() - service is null");
				return false;
			}
			
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(childUuid));
			if (characteristic == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "setCharacteristicNotification() - characteristic is null");
				return false;
			}
			
			// Only characteristics that declare PROPERTY_NOTIFY are touched; any other returns
			// true having done nothing.
			if ((((characteristic.getProperties()) & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
				boolean status = gatt.setCharacteristicNotification(characteristic, enable);
				if( status == false ) {
					CookieLogger.e(CookieLogger.Tag.CS, "setCharacteristicNotification() fail" );
					
					return false;
				}
				
				// The local enable is set first, then the 2902 descriptor is written so the device
				// itself starts sending. The value written is ENABLE_NOTIFICATION_VALUE whatever
				// enable holds, and a missing descriptor returns false.
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));				
				if( descriptor == null )
					return false;
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				status = gatt.writeDescriptor(descriptor);
				
				if( status == false ) {
					CookieLogger.e(CookieLogger.Tag.CS, "writeDescriptor() fail" );
					
					return false;
				}
			}
			return true;
		}
		
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if( device.getName() != null ) {
				CookieLogger.v(CookieLogger.Tag.CS, "onLeScan() - address : " + device.getAddress() + ", name : " + device.getName() + ", rssi = " + rssi);
			}
			
			// A hit with nothing running means no operation wants the scan, so it is stopped at
			// once.
			if( mRunning == null ) {
				CookieLogger.v(CookieLogger.Tag.CS, "onLeScan() - ExecutorError");
				
				mTimedLatchStopScan.check(null);
				return;
			}
			
			// During STARTSCAN every hit is forwarded, named or not.
			if( mRunning.getType() == BleOperation.E_Action.STARTSCAN ) {
				onCookieScan( device.getAddress(), device.getName(), rssi );
				return;
			}

			// Any other running operation means this is the connect-time scan from connect(), so
			// hits are matched against mDeviceToConnect. A target whose name is null can never
			// match.
			if( mDeviceToConnect == null )
				return;
			String name = mDeviceToConnect.getName();
			if( name != null && name.equalsIgnoreCase(device.getName()) ) {
				if( mDeviceToConnect.getAddress().equalsIgnoreCase(device.getAddress()) ) {
					// A rescan hit counts only for the same name and address with RSSI above the
					// threshold. The threshold is -80, or -70 with calibration on, so a reading of -75
					// passes only without it.
					int maxRssi = -80;
					if( mCalibrateRssi == true ) {
						maxRssi = -70;
						
						CookieLogger.v(CookieLogger.Tag.TO, "onLeScan() - calibrate RSSI to -70" );
					}
					
					if( rssi > maxRssi ) {
						mNeedToRetryConnect = true;
					}
				}
			}
		}};
		
	private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Network counts as on when either Wi-Fi or mobile data is connected.
			if( intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				
				mNetworkOn = MediaUtils.isWifiConnected(CookieService.this) || MediaUtils.isMobileConnected(CookieService.this);
				onFlagsChanged(mBluetoothAdapter.isEnabled(), mLocationOn, mNetworkOn );
			}
			else if( intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				mLocationOn = MediaUtils.isGpsEnabled( CookieService.this );
				onFlagsChanged(mBluetoothAdapter.isEnabled(), mLocationOn, mNetworkOn );
			}
			else if( intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// Runs at STATE_TURNING_OFF, so disconnectDevices happens before the adapter reaches
				// STATE_OFF.
				if( state == BluetoothAdapter.STATE_TURNING_OFF ) {
					handleBluetoothOff();
				}
				else if( state == BluetoothAdapter.STATE_ON ) {
					onFlagsChanged(mBluetoothAdapter.isEnabled(), mLocationOn, mNetworkOn );
					
					// After Bluetooth comes back on, the adapter and GATT server are set up again first.
					// Then connectDevices gets true, or false on models whose name contains SM-G900.
					if( mCookieEventManager != null ) {
						mCookieEventManager.initBluetooth();
						
						boolean keepReconnect = true;
						String model = android.os.Build.MODEL;
						if( model.indexOf("SM-G900") >= 0 ) {
							keepReconnect = false;
						}
						mCookieEventManager.connectDevices( keepReconnect );
					}
				}
				else if( state == BluetoothAdapter.STATE_OFF ) {
					onFlagsChanged(mBluetoothAdapter.isEnabled(), mLocationOn, mNetworkOn );
				}
			}
		}
	};
	
	private final BluetoothGattCallback mGattClientCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			CookieLogger.d(CookieLogger.Tag.CS, "onConnectionsStateChange() - newState = " + newState);

			if( gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "onConnectionsStateChange() - gatt is null");
				return;
			}
					
			String address = gatt.getDevice().getAddress();
			// Each client STATE_CONNECTED takes one of three paths: a retry-latch connect is
			// finished and dropped, a normal connect starts discovery, or the attempt is reported
			// as 2004 while its client stays in the map.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if( mConnectingQuintic ) {
					// Reports the device as connected and then, in the same call, as disconnected
					// with 4001 before tearing the client down.
					String name = mDeviceToConnect.getName();
					
					finishConnect(address, name);
					respondDisconnect(address, 4001);
					mBluetoothGattClients.remove( address );
					mBluetoothGattServer.cancelConnection(gatt.getDevice());
					gatt.disconnect();
					gatt.close();
					return;
				}
					
				if( mGattServerConnectionState == BluetoothProfile.STATE_CONNECTED ) {
					CookieLogger.v(CookieLogger.Tag.CS, "onConnectionsStateChange() - call discoverServices() : address =  " + address);
					gatt.discoverServices();
		        }
				else {
					CookieLogger.e(CookieLogger.Tag.CS, "onConnectionsStateChange() - Error mGattServerConnectionState = "+ mGattServerConnectionState +", address =  " + address);
					respondDisconnect( address, 2004 );
				}
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				CookieLogger.e(CookieLogger.Tag.CS, "[GattClientCallback]onConnectionsStateChange() - STATE_DISCONNECTED");
				// An entry still in the map means no teardown has reported this device yet.
				// Teardown paths remove it first, so only the first loss is reported as 4002.
				if (mBluetoothGattClients.get(address) == null){
					CookieLogger.e(CookieLogger.Tag.CS, "mBluetoothGattClients.remove() - Aready Notified, address : " + address);
				}
				else {
						CookieLogger.v(CookieLogger.Tag.CS, "mBluetoothGattClients.remove() - address : " + address);
						mBluetoothGattClients.remove( address );
						mBluetoothGattServer.cancelConnection(gatt.getDevice());
						gatt.disconnect();
						gatt.close();
						respondDisconnect(address, 4002 );
					}
				}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			CookieLogger.d(CookieLogger.Tag.CS, "onServicesDiscovered() - status : " + status);

			if( gatt == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "onServicesDiscovered() - gatt is null");

				return;
			}
					
			String name = gatt.getDevice().getName();
			CookieLogger.e(CookieLogger.Tag.CS, "onServicesDiscovered() - gatt.getDevice().getName()"+ name);

			String address = gatt.getDevice().getAddress();
			if( status == BluetoothGatt.GATT_SUCCESS ) {
				List<BluetoothGattService> listService = gatt.getServices();
				if (listService == null || listService.size() <= 0) {
					CookieLogger.e(CookieLogger.Tag.CS, "SERVICE DISCOVER ERROR service is null - address : " + address);
					respondDisconnect(address, 5002 );
					return;
				}
				else {
					// In legacy or keep-reconnect mode one 180a characteristic is read at once:
					// 2a25 for Cookie names, 2a24 otherwise. dispatchReadResult has no branch for
					// either UUID, so the value is only logged.
					if( mLegacyMode || mKeepReconnect  ) {
						Bundle bundle = new Bundle();
						bundle.putString("Extra_Address", address);
						bundle.putString("Extra_GroupUuid", "0000180a-0000-1000-8000-00805f9b34fb");
						if(CookieUtils.isCookieName(name))
							bundle.putString("Extra_ChildUuid", "00002a25-0000-1000-8000-00805f9b34fb");
						else
							bundle.putString("Extra_ChildUuid", "00002a24-0000-1000-8000-00805f9b34fb");
						
						mTimedLatchReadCharacteristic.check( bundle );
					}
				}
						
				if (name != null) {
					// Cookie, iFOUND, Quintic PROXR and unnamed devices get key-press
					// notifications and finishConnect. Any other named device leaves its operation
					// running.
					if (CookieUtils.isCookieName(name) || name.equals("iFOUND") || name.equals("Quintic PROXR") ) {
					    CookieLogger.v(CookieLogger.Tag.CS, "onServicesDiscovered() -find " + name);
					    notifyKeyPress(address, true);
					    finishConnect(address, name);
					}
				}
				else {
	                CookieLogger.v(CookieLogger.Tag.CS, "onServicesDiscovered() -find no name");
	                notifyKeyPress(address, true);
					finishConnect(address, name);
				}
			}
			else {
				// A failed discovery is torn down and reported as 5001, while an empty service
				// list above reports 5002 without any teardown.
				CookieLogger.e(CookieLogger.Tag.CS, "SERVICE DISCOVER ERROR - address : " + address);
				mBluetoothGattClients.remove( address );
				mBluetoothGattServer.cancelConnection(gatt.getDevice());
				gatt.disconnect();
				gatt.close();
				respondDisconnect( address, 5001 );
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			String uuidCharacteristic = characteristic.getUuid().toString();
			String address = gatt.getDevice().getAddress();
			
			CookieLogger.d(CookieLogger.Tag.CS, "onCharacteristicRead() - address = " + address + ", status = " + status + ", uuid = " + uuidCharacteristic);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] value = characteristic.getValue();
				StringBuilder builder = new StringBuilder();
				builder.append("0x");
				// Each byte becomes two hex digits after one leading 0x, so bytes {0x01, 0x0a} log
				// as 0x010a.
				for (byte byteChar : value) {
					builder.append(String.format("%02x", byteChar));
				}
				CookieLogger.d(CookieLogger.Tag.CS, "onCharacteristicRead( - value = " + builder.toString());
				
				dispatchReadResult(address, uuidCharacteristic, value);
			}	
			else {
				dispatchReadResult(address, uuidCharacteristic, null);
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String uuidCharacteristic = characteristic.getUuid().toString();
			String address = gatt.getDevice().getAddress();
			
			CookieLogger.d(CookieLogger.Tag.CS, "onCharacteristicWrite() - address = " + address + ", status = " + status + ", uuid = " + uuidCharacteristic);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] value = characteristic.getValue();
				StringBuilder builder = new StringBuilder();
				builder.append("0x");
				for (byte byteChar : value) {
					builder.append(String.format("%02x", byteChar));
				}
				CookieLogger.d(CookieLogger.Tag.CS, "onCharacteristicWrite() - value = " + builder.toString());
				
				dispatchWriteComplete(address, uuidCharacteristic, value);
			}
			else {
				dispatchWriteComplete(address, uuidCharacteristic, null);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Builds one 0x%x token per byte with no separator: byte 1 gives 0x1 and bytes {1, 2}
			// give 0x10x2. So only a single-byte value of 1 or 2 on ffe1 counts as a key press.
			String data = "";
			byte[] value = characteristic.getValue();
			for (byte byteChar : value)
				data += String.format("0x%x", byteChar);
			CookieLogger.d(CookieLogger.Tag.CS, "onCharacteristicChanged() - characteristic = " + data);

			CookieLogger.d(CookieLogger.Tag.CS, "onCharacteristicChanged() - characteristic UUID = " + characteristic.getUuid());

			UUID keyPressUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
			if (keyPressUUID.equals(characteristic.getUuid()) && (data.equalsIgnoreCase("0x1") || data.equalsIgnoreCase("0x2"))) {
				onImmediateAlertChange(gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			CookieLogger.v(CookieLogger.Tag.CS, "onReadRemoteRssi() - rssi = " + rssi + ", status = " + status);

			BluetoothDevice device = gatt.getDevice();
			if (null != device) {
				// Forwards to listeners only; the event manager is not told about RSSI.
				onRssi(device.getAddress(), rssi);
			}
		}
	};
	
	/**
	 * {@link CookieService} 초기화
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		CookieLogger.v(CookieLogger.Tag.CS, "onCreate : this = " + this);
		
		// The handler thread must exist before anything can post WHAT_ messages, because
		// notifyKeyPress, readRssi and the GATT callbacks all use mEventCallback.
		mEventCallbackThread = new HandlerThread("EventHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    	mEventCallbackThread.start();
    	mEventCallback = new Handler (mEventCallbackThread.getLooper(), callback );
    	
		mCallbacks = new CopyOnWriteArraySet<BleEventListener>();
		
		mNotifyImageConnect = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon1);
		mNotifyImageDisconnect = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon3);
		mNotifyImageError = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon4);
		
		LocationManager2.create( this );
		
		AlarmSoundService.getInstance( this );
		
		// The event manager is created here and told onAppStopped before any Bluetooth setup.
		mCookieEventManager = CookieEventManager.create( this );
		mCookieEventManager.onAppStopped();
		
        // Capacity 10: callers of putLast or putFirst block once ten operations are waiting.
        mCommandQueue = new LinkedBlockingDeque<BleOperation>( 10 );
        mCommandThread = new Thread( new Runnable() {
    		public void run() {
    			while( true ) {
    				try {

						CookieLogger.v(CookieLogger.Tag.CS, "CommandThread : mCommandQueue = " + mCommandQueue.toString());

    					// Blocks until an operation is queued; an interrupt here ends the loop
    					// through the outer catch.
    					mRunning = mCommandQueue.takeFirst();

						CookieLogger.d(CookieLogger.Tag.CS, "CommandThread : execute = " + mRunning.getType());
    				
    					// The thread waits only when execute returns true, and a
    					// releaseWithNoCheck call from a callback or the handler ends that wait.
    					// checkPending runs either way before mRunning is cleared.
    					if( mRunning.execute()) {
    						try {
    							mRunning.waitForCompletion();
    						}
    						catch( InterruptedException e) {
    	    					CookieLogger.logException(CookieLogger.Tag.CS, "CommandThread : setWait ", e);
    	    					// Kept set, so takeFirst ends the thread once this operation is wound up.
    	    					Thread.currentThread().interrupt();
    	    				}
    					}
    					mRunning.checkPending();
    					mRunning = null;
    				}
    				catch( InterruptedException e  ) {
    					CookieLogger.logException(CookieLogger.Tag.CS, "CommandThread : ", e);
    					
    					return;
    				}
    			}
    		}
    	});
        mCommandThread.start();
		// Queues the GATTSERVER operation, so the server is built on the command thread once the
		// queue reaches it.
		initBluetooth();
        
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Listens for location provider, connectivity and Bluetooth adapter changes, which
        // mStateReceiver turns into onFlagsChanged calls.
        registerReceiver( mStateReceiver, connectionFilter );
        refreshConnectivityState();
        // connectDevice reads this set, so it has to exist before a bound client can call in after
        // onCreate returns.
        mConnectingAddress = Collections.synchronizedSet(new HashSet<String>());
	}

	/**
	 * {@link CookieService} 시작
	 * @param startId 처리하는 작업의 ID
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CookieLogger.v(CookieLogger.Tag.CS, "onStartCommand : this = " + this
              		+ ", intent = " + intent
              		+ ", flags = " + flags
              		+ ", startId = " + startId );
		
		boolean first = false;
		// The first start carrying Extra_NotificationId, and any later start with a null intent,
		// both call connectDevices(false). The platform passes a null intent when it restarts a
		// sticky service, and super.onStartCommand returns a sticky mode.
		if( startId == 1 && intent != null && intent.getBooleanExtra("Extra_NotificationId", false) )	
			first = true;
		
		if( first ) {
			CookieLogger.d(CookieLogger.Tag.CS, "onStartCommand : call mCookieEventManager.connectDevices(false)");
			mCookieEventManager.connectDevices( false );
		}
		else
		if( startId > 1 && intent == null ) {
			mCookieEventManager.connectDevices( false );
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * {@link CookieService} 종료
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver( mStateReceiver );
		// quit discards pending WHAT_ messages, including scheduled RSSI polls and connect checks.
		mEventCallbackThread.quit();
		if( mBluetoothGattServer != null )
			mBluetoothGattServer.close();
		// Iterating a synchronizedMap's values needs the map's own lock.
		synchronized( mBluetoothGattClients ) {
			for( BluetoothGatt gatt : mBluetoothGattClients.values() )
				gatt.close();
		}
		// The interrupt ends the command loop at its next takeFirst or during the current wait.
		mCommandThread.interrupt();
		
		CookieLogger.v(CookieLogger.Tag.CS, "onDestroy : this = " + this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public synchronized boolean registerCallback(BleEventListener callback ) {
		// Returns false when the same listener is already registered.
		boolean result = mCallbacks.add(callback);
		
		CookieLogger.v(CookieLogger.Tag.CS, "registerCallback : result = " + result
				+ ", callback = " + callback
				+ ", mCallbacks size = " + mCallbacks.size() );
		 
		return result;
	}
	
	@Override
	public synchronized boolean unregisterCallback(BleEventListener callback) {
		boolean result = mCallbacks.remove( callback );
		
		CookieLogger.v(CookieLogger.Tag.CS, "unregisterCallback : result = " + result
				+ ", callback = " + callback
				+ ", mCallbacks size = " + mCallbacks.size() );
		
		return result;
	}

	public boolean hasCallbacks() {
		// True while at least one listener is registered.
		return mCallbacks.size() > 0 ? true : false;
	}

	/**
	 * @see BleClient
	 */
	@Override
	public boolean isBluetoothEnabled() {
		return mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * @see BleClient
	 */
	@Override
	public boolean startScan() {
		try {
			// Scanning starts only when the command thread reaches this operation, behind anything
			// already queued.
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.STARTSCAN, mTimedLatchStartScan ));
			CookieLogger.e(CookieLogger.Tag.CS, "startScan() : mCommandQueue = " + mCommandQueue.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean stopScan() {
		try {
			// A running scan is released and STOPSCAN goes to the front so it runs next. Otherwise
			// remove drops a waiting STARTSCAN only if BleOperation.equals matches it.
			if( mRunning != null && mRunning.getType() ==  BleOperation.E_Action.STARTSCAN ) {
				mRunning.releaseWithNoCheck();
				mCommandQueue.putFirst( new BleOperation( BleOperation.E_Action.STOPSCAN, mTimedLatchStopScan ));
				CookieLogger.e(CookieLogger.Tag.CS, "stopScan() : mCommandQueue = " + mCommandQueue.toString());
			}
			else {
				mCommandQueue.remove(new BleOperation( BleOperation.E_Action.STARTSCAN, mTimedLatchStopScan ));
				CookieLogger.e(CookieLogger.Tag.CS, "stopScan() : mCommandQueue = " + mCommandQueue.toString());

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	@Override
	public boolean getState(String address) {
		try {
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);
			
			// putFirst makes the state query run before other waiting operations; the answer comes
			// back through onCookieState.
			mCommandQueue.putFirst( new BleOperation( BleOperation.E_Action.GETSTATE, mTimedLatchGetState, bundle ));
			CookieLogger.e(CookieLogger.Tag.CS, "getState() : mCommandQueue = " + mCommandQueue.toString());

		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean connectDevice(String address, boolean keepReconnect, int calibrateRssi ) {
		try {
			// A second request for an address still in flight returns false and queues nothing.
			if( mConnectingAddress.contains( address)) {
				CookieLogger.e(CookieLogger.Tag.S, "connect() : already requested = " + address );
				return false;
			}
			
			
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);
			
			// Legacy mode needs keepReconnect true, a samsung maker, a model outside SM-N910,
			// SM-N915 and SM-G92, and an SDK below LOLLIPOP. An SM-G900 on API 19 gets it, but not
			// on API 21. With keepReconnect false, mLegacyMode keeps its previous value.
			if( keepReconnect ) {
			if( Build.MANUFACTURER.equalsIgnoreCase("samsung") && 
					( Build.MODEL.indexOf("SM-N910") < 0 &&
					Build.MODEL.indexOf("SM-N915") < 0 &&
					Build.MODEL.indexOf("SM-G92") < 0 ) ) {
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					mLegacyMode = false;
				}
				else {
					mLegacyMode = true;
				}
			}
			else {
				mLegacyMode = false;
			}
			}
			
			mKeepReconnect = keepReconnect;
			// Any value above 0 turns RSSI calibration on.
			mCalibrateRssi = calibrateRssi > 0 ? true : false;
			// Marked before queuing; finishConnect or respondDisconnect clears it when the attempt
			// ends.
			mConnectingAddress.add( address );
			
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.CONNECT, mTimedLatchConnect, bundle ));
			CookieLogger.v(CookieLogger.Tag.CS, "connect() : mCommandQueue = " + mCommandQueue.toString());

		} catch (InterruptedException e) {
			
			CookieLogger.v(CookieLogger.Tag.CS, "connect() : error = " + e.toString() );
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}

	@Override
	public boolean disconnectDevice(String address, boolean disconnectForce) {
		try {

			// One flag for all devices, consumed by the next DISCONNECTED notification.
			mDisconnectForce = disconnectForce;
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);
			
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.DISCONNECT, mTimedLatchDisconnect, bundle ));
			CookieLogger.e(CookieLogger.Tag.CS, "disconnect() : mCommandQueue = " + mCommandQueue.toString());
		} catch (InterruptedException e) {
			CookieLogger.v(CookieLogger.Tag.CS, "disconnect() : error = " + e.toString() );
			e.printStackTrace();
			
			return false;
		}

		return true;
	}

	@Override
	public boolean removeDevice(String address) {
		try {
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);
			
			// Unpairing runs on the command thread once earlier operations finish; the result
			// reaches listeners as onRemove.
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.REMOVE, mTimedLatchRemove, bundle ));
			CookieLogger.e(CookieLogger.Tag.CS, "remove() : mCommandQueue = " + mCommandQueue.toString());

		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	@Override
	public boolean readRssi( String address, boolean read ) {
		
		if( read ) {
			// The first read happens 2000 ms later, and each later read is scheduled by the
			// handler after a read was issued. A new call replaces the polled address.
			mRssiAddress = address;
			mEventCallback.sendEmptyMessageDelayed( WHAT_READ_RSSI, 2000 );
		}
		else {
			mRssiAddress = null;
			mEventCallback.removeMessages( WHAT_READ_RSSI );
		}
		
		return true;
	}
	
	@Override
	public boolean writeImmediateAlert(String address, int level) {
		try {
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);			
			// Targets 2a06 under 1802 with a no-response write; the level goes in as an int and is
			// written as one byte.
			bundle.putString("Extra_GroupUuid", "00001802-0000-1000-8000-00805f9b34fb");			
			bundle.putString("Extra_ChildUuid", "00002a06-0000-1000-8000-00805f9b34fb");			
			bundle.putInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);	
			bundle.putInt("Extra_AlertLevel", level);	
			
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.WRITEALERT, mTimedLatchWriteCharacteristic, bundle ));
			CookieLogger.e(CookieLogger.Tag.CS, "writeImmediatAlert() : mCommandQueue = " + mCommandQueue.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	@Override
	public boolean writeLinkLossAlert( String address, int level ) {
		try {
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);			
			// Same characteristic UUID as writeImmediateAlert but under the 1803 service, and with
			// an acknowledged write.
			bundle.putString("Extra_GroupUuid", "00001803-0000-1000-8000-00805f9b34fb");			
			bundle.putString("Extra_ChildUuid", "00002a06-0000-1000-8000-00805f9b34fb");			
			bundle.putInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);	
			bundle.putInt("Extra_AlertLevel", level);	
			
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.WRITELINKLOSS, mTimedLatchWriteCharacteristic, bundle ));	
			CookieLogger.e(CookieLogger.Tag.CS, "writeLinkLossAlert() : mCommandQueue = " + mCommandQueue.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	@Override
	public boolean writeTxPower( String address, int level ) {
		try {
			Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);			
			bundle.putString("Extra_GroupUuid", "13bce640-a857-11e4-b3b4-080027629cc4");			
			bundle.putString("Extra_ChildUuid", "13bce641-a857-11e4-b3b4-080027629cc4");			
			bundle.putInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);	
			bundle.putBoolean("Extra_Value_Type", true );	
			// Level must be 1 to 4: level 3 sends {0x03, 0x00}, while 0 or 5 throws
			// ArrayIndexOutOfBoundsException before anything is queued. A completed write reads
			// the value back, ending in onTxPower.
			bundle.putByteArray("Extra_AlertLevel", txPowerLevels[level -1] );	
			
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.WRITEALERT, mTimedLatchWriteCharacteristic, bundle ));
			CookieLogger.e(CookieLogger.Tag.CS, "writeTxPower() : mCommandQueue = " + mCommandQueue.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	@Override
	public boolean readTxPower( String address ) {
		Bundle bundle = new Bundle ();
		// Reads 13bce641 under 13bce640; dispatchReadResult turns the first byte into the level,
		// or -1.
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "13bce640-a857-11e4-b3b4-080027629cc4");			
		bundle.putString("Extra_ChildUuid", "13bce641-a857-11e4-b3b4-080027629cc4");		
		
		// Issued directly on the calling thread, not through the command queue; the value arrives
		// as onTxPower.
		mTimedLatchReadCharacteristic.check( bundle );
		
		return true;
	}	
	
	public boolean readLed( String address ) {		
		// Read directly, like readTxPower; the first byte reaches onLed, or -1 when nothing was
		// read.
		Bundle bundle = new Bundle ();
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "d5d69a10-a595-4e36-aa1d-c7ee1c737bef");			
		bundle.putString("Extra_ChildUuid", "d5d69a11-a595-4e36-aa1d-c7ee1c737bef");		
		
		mTimedLatchReadCharacteristic.check( bundle );
		
		return true;
	}
	
	public boolean readPlayAlarm( String address ) {
		// Result reaches onPlayAlarm with alarmType 0 whatever value was read.
		Bundle bundle = new Bundle ();
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "300a4900-1a58-4312-83bf-fa968eb72af6");			
		bundle.putString("Extra_ChildUuid", "300a4901-1a58-4312-83bf-fa968eb72af6");		
		
		mTimedLatchReadCharacteristic.check( bundle );

		return true;
	}
	
	public boolean readImmediateAlarm( String address ) {
		Bundle bundle = new Bundle ();
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "300a4900-1a58-4312-83bf-fa968eb72af6");			
		bundle.putString("Extra_ChildUuid", "300a4904-1a58-4312-83bf-fa968eb72af6");		
		
		mTimedLatchReadCharacteristic.check( bundle );
		
		return true;
	}
	
	public boolean readLinkLossAlarm( String address ) {
		Bundle bundle = new Bundle ();
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "300a4900-1a58-4312-83bf-fa968eb72af6");			
		bundle.putString("Extra_ChildUuid", "300a4902-1a58-4312-83bf-fa968eb72af6");		
		
		mTimedLatchReadCharacteristic.check( bundle );
		
		return true;
	}
	
	public boolean readConnectAlarm( String address ) {
		Bundle bundle = new Bundle ();
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "300a4900-1a58-4312-83bf-fa968eb72af6");			
		bundle.putString("Extra_ChildUuid", "300a4903-1a58-4312-83bf-fa968eb72af6");		
		
		mTimedLatchReadCharacteristic.check( bundle );
		
		return true;
	}
	
	public boolean reportFoundCookie( String address ) {
		// Only listeners hear of it; the event manager is not called.
		this.onFoundCookie(address);
		
		return true;
	}
	
	@Override
	public void onCookieScan( String address, String name, int rssi ) {
		// The event manager sees each scan hit before the listeners.
		mCookieEventManager.onCookieScan(address, name, rssi);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onCookieScan( address, name, rssi );
		}
	}
	
	@Override
	public void onScanFinished() {
	 	CookieLogger.v(CookieLogger.Tag.CS, "onStopScan" );

	 	for( BleEventListener callback : mCallbacks ) {
			callback.onScanFinished();
		}
	}
	
	@Override
	public void onCookieState( String address, ConnectionState state ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onCookieState() : address = " + address + ", state = " + state );
		 
		// The event manager is updated before listeners, so listeners that query it see the new
		// state.
		mCookieEventManager.onCookieState(address, state);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onCookieState( address, state );
		}
	}
	
	@Override
	public void onConnected( String address, String name ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onConnected() : address = " + address + ", name = " + name);
		 
		mCookieEventManager.onConnected( address, name );
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onConnected( address, name );
		}
	}
	
	@Override
	public void onDisconnected( String address, int reason ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onDisconnected() : address = " + address + ", reason = " + reason);
		 
		mCookieEventManager.onDisconnected(address, reason);
		for( BleEventListener callback : mCallbacks ) {
			callback.onDisconnected(address, reason);
		}
	}
	
	@Override
	public void onImmediateAlertChange(String address) {
		CookieLogger.v(CookieLogger.Tag.CS, "onImmediateAlertChange() : address = " + address );
		
		mCookieEventManager.onImmediateAlertChange(address);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onImmediateAlertChange(address);
		}
	}
	
	@Override
	public void onWriteImmediateAlert(String address) {
		CookieLogger.v(CookieLogger.Tag.CS, "onWriteImmediateAlert() : address = " + address );
		
		// Listeners only; the event manager is not told about alert writes.
		for( BleEventListener callback : mCallbacks ) {
			callback.onWriteImmediateAlert(address);
		}
	}
	
	@Override
	public void onRemove( String address ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onRemove() : address = " + address );
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onRemove( address );
		}
		
		// The foreground notification stops once the event manager holds no cookies.
		if( !mCookieEventManager.hasCookies())
			stopForegroundNotification();
	}
	
	@Override
	public void onRssi( String address, int rssi ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onRssi() : address = " + address + ", rssi = " + rssi);
		 
		for( BleEventListener callback : mCallbacks ) {
			callback.onRssi( address, rssi );
		}
	}
	
	@Override
	public void onLocationUpdate(String requestId, Location location, String placeName) {
		CookieLogger.v(CookieLogger.Tag.CS, "onLocation() : address = " + requestId);
		mCookieEventManager.onLocationUpdate(requestId, location, placeName);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onLocationUpdate(requestId, location, placeName);
		}
	}
	
	@Override
	public void onGeofence( String address ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onGeofence() : address = " + address );
		 
		// Only listeners are told; nothing else in the service reacts.
		for( BleEventListener callback : mCallbacks ) {
			callback.onGeofence( address );
		}
	}

	@Override
	public void onFoundCookie( String address ) {
		CookieLogger.v(CookieLogger.Tag.CS, "onFoundCookie() : address = " + address );
		 
		 for( BleEventListener callback : mCallbacks ) {
			 callback.onFoundCookie( address );
		 }
	}
	
	@Override
	public void onStateChanged(boolean cookienetActive, boolean refreshCounts) {
		// Pure pass-through to listeners with no logging or event manager call.
		for( BleEventListener callback : mCallbacks ) {
			callback.onStateChanged(cookienetActive, refreshCounts);
		}
	}
	
	@Override
	public void onFlagsChanged(boolean enable, boolean gps, boolean network) {
		// The event manager hears of every change to Bluetooth, location or network before the
		// listeners do.
		mCookieEventManager.onFlagsChanged( enable, gps, network);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onFlagsChanged( enable, gps, network );
		}
	}
	
	@Override
	public void onTxPower(String address, int txPower) {
		CookieLogger.v(CookieLogger.Tag.CS, "onTxPower() : address = " + address + ", Tx = " + txPower);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onTxPower(address, txPower);
		}
	}
	
	@Override
	public void onLed(String address, int led) {
		CookieLogger.v(CookieLogger.Tag.CS, "onLed() : address = " + address + ", Led = " + led);
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onLed(address, led);
		}
	}
	
	@Override
	public void onPlayAlarm(String address, int alarmType) {
		CookieLogger.v(CookieLogger.Tag.CS, "onPlayAlarm() : address = " + address );
		for( BleEventListener callback : mCallbacks ) {
			callback.onPlayAlarm(address, alarmType);
		}
	}
	
	@Override
	public void onImmediateAlarm(String address, int alarmType) {
		CookieLogger.v(CookieLogger.Tag.CS, "onImmediateAlarm() : address = " + address );
		
		for( BleEventListener callback : mCallbacks ) {
			callback.onImmediateAlarm(address, alarmType);
		}
	}
	
	@Override
	public void onLinkLossAlarm(String address, int alarmType) {
		CookieLogger.v(CookieLogger.Tag.CS, "onLinkLossAlarm() : address = " + address );
		for( BleEventListener callback : mCallbacks ) {
			callback.onLinkLossAlarm(address, alarmType);
		}
	}
	
	@Override
	public void onConnectAlarm(String address, int alarmType) {
		CookieLogger.v(CookieLogger.Tag.CS, "onConnectAlarm() : address = " + address );
		for( BleEventListener callback : mCallbacks ) {
			callback.onConnectAlarm(address, alarmType);
		}
	}
	
	/**
	 * onBind hands this out, so in-process clients reach the service through the BleClient
	 * interface.
	 */
	public class CookieBinder extends Binder {
		public BleClient getService() {
			return CookieService.this;
		}
	}
	
	public void initBluetooth() {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
            	CookieLogger.e(CookieLogger.Tag.CS, "onCreate() - Unable to initialize BluetoothManager.");
            }
        }

        // Each call reads the adapter again, creates a new empty client map that drops any entries
        // the old one held, and queues a fresh GATT server setup.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
        	CookieLogger.e(CookieLogger.Tag.CS, "onCreate() - Unable to obtain a BluetoothAdapter.");
        }
        
        mBluetoothGattClients = Collections.synchronizedMap( new HashMap<String, BluetoothGatt>() );
        initGattServer();
	}
    
    public boolean reconnect( String address ) {
    	try {
    		Bundle bundle = new Bundle ();
			bundle.putString("Extra_Address", address);
	
			// Queued as CONNECT, so respondDisconnect and the server write callback treat it as a
			// connect for this address, but it runs the retry latch.
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.CONNECT, mTimedLatchConnectRetry, bundle ));
			CookieLogger.e(CookieLogger.Tag.CS, "connect() : mCommandQueue = " + mCommandQueue.toString());
    	} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return true;
    }

	public void updateNotification(ConnectionState state, String name, int port ) {
		CookieLogger.e(CookieLogger.Tag.CS, "setForeground() ");

		if (state == ConnectionState.DISCONNECTED) {
			CookieLogger.e(CookieLogger.Tag.CS, "setForeground() DISCONNECTED mDisconnectForce "+ mDisconnectForce);
			// A forced disconnect drops the foreground notification once and clears the flag;
			// later DISCONNECTED calls show the notice again.
			if (mDisconnectForce) {
				mDisconnectForce = false;
				stopForegroundNotification();
				return;
			}
		}
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Base request code 990099. ERROR uses 990100 for both its PendingIntent and its notify
		// id, so the error notice stays separate from the foreground one.
		int requestIndex = 990099;
		
		Context context = getApplicationContext();
		Notification.Builder builder = new Notification.Builder( context );
		builder.setSmallIcon(R.drawable.top_icon)
			.setContentIntent(PendingIntent.getActivity(getApplicationContext(), requestIndex, intent, Intent.FLAG_ACTIVITY_NEW_TASK));
		
		switch( state ) {
			case ERROR:
				requestIndex++;
				builder
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), requestIndex, intent, Intent.FLAG_ACTIVITY_NEW_TASK))
				.setLargeIcon(mNotifyImageError)
				.setContentTitle(getString( R.string.notification_error_title ))
				.setContentText(getString( R.string.notification_error_message))
				.setAutoCancel(true);
				
				NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// Error notices are posted with notify and auto-cancel and return without changing
				// the foreground state.
				manager.notify(requestIndex, builder.build());
				return;
			case CONNECTED:
				builder.setLargeIcon(mNotifyImageConnect)
				.setContentTitle(getString( R.string.notification_connect_title ))
				.setContentText(getString(R.string.alert_connected, name));
				break;
			case DISCONNECTED:
				// Falls back to a generic message when name is empty; name must not be null here.
				if (name.length() > 0 ) {
					builder.setLargeIcon(mNotifyImageDisconnect)
						.setContentTitle(getString( R.string.notification_disconnect_title ))
						.setContentText(getString(R.string.alert_disconnected, name));
				}
				else {
					builder.setLargeIcon(mNotifyImageDisconnect)
					.setContentTitle(getString( R.string.notification_disconnect_title ))
					.setContentText(getString(R.string.notification_disconnect_message));
				}
				break;
			default:
				break;
		}
		
		// Every non-ERROR state ends here and starts or updates the foreground notification with
		// id 990099.
		startForeground(requestIndex, builder.build());
	}

	public void stopForegroundNotification() {
		stopForeground(true);
	}
    
    private void initGattServer() {
    	try {
			// The null bundle means this operation carries no address, so runningFor never matches
			// it; only the WHAT_GATT_SERVICE handler releases it.
			mCommandQueue.putLast( new BleOperation( BleOperation.E_Action.GATTSERVER, mTimedLatchSetGattService, null ));
			CookieLogger.e(CookieLogger.Tag.CS, "initializeGattServer() : mCommandQueue = " + mCommandQueue.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    private TimedLatch mTimedLatchSetGattService = new TimedLatch () {
    	
		@Override
		public boolean check(Bundle bundle) {
			// Any previous server is cleared and closed first, so repeated initBluetooth calls
			// keep one server. Only the 1802 service is added here, and onServiceAdded then adds
			// 1803. Returns false when openGattServer gives null.
			if (mBluetoothGattServer != null) {
                mBluetoothGattServer.clearServices();
                mBluetoothGattServer.close();
                mBluetoothGattServer = null;
            }
            mBluetoothGattServer = mBluetoothManager.openGattServer(CookieService.this, mGattServerCallback);
            if (mBluetoothGattServer == null) {
            	CookieLogger.e(CookieLogger.Tag.CS, "requestConnect() - mBluetoothGattServer is null");
                return false;
            }

            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            		UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                     BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                     BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Stores the value 2 as one UINT8 at offset 0.
            characteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            BluetoothGattService service = new BluetoothGattService(
            		UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"),
                     BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic);

            mBluetoothGattServer.addService(service);
			
			return true;
		}
	};
	
	/**
	 * Scans while a connect runs. A strong hit of mDeviceToConnect sets mNeedToRetryConnect, and
	 * WHAT_CHECK_PERIOD then stops the scan and either retries connectGatt or reports 1003.
	 */
	private void connect() {
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		// Removing first keeps a single pending check, so each call restarts the 10000 ms window.
		mEventCallback.removeMessages(WHAT_CHECK_PERIOD);
		mEventCallback.sendEmptyMessageDelayed(WHAT_CHECK_PERIOD, 10000);
	}
	
	private boolean connectGatt() {
		boolean result = false;
		if (mDeviceToConnect == null) {
			CookieLogger.e(CookieLogger.Tag.CS, "processConnect() - DeviceToConnect is null");
		}
		else {
			// autoConnect is false, so this is one direct attempt and not a background reconnect.
			BluetoothGatt gatt = mDeviceToConnect.connectGatt(this, false, mGattClientCallback);
			CookieLogger.v(CookieLogger.Tag.CS, "connect() - connectGatt : " + mDeviceToConnect.getAddress());
			if (gatt == null) {
				CookieLogger.e(CookieLogger.Tag.CS, "connect() - connectGatt fail. : " + mDeviceToConnect.getAddress());
			}
			else {
				CookieLogger.v(CookieLogger.Tag.CS, "mBluetoothGattClients.put() - address : " + mDeviceToConnect.getAddress());
				// put replaces any earlier client for the address without closing it, which is why
				// the latches tear old clients down first.
				mBluetoothGattClients.put(mDeviceToConnect.getAddress(), gatt);
				result = true;
			}
		}
		
		return result;
	}
	
	private void finishConnect( String address, String name ) {
		// The address is unmarked, the connect reported, and then the running operation for this
		// address released; an operation for another device keeps running.
		mConnectingAddress.remove( address );
		onConnected(address, name);			
		BleOperation running = runningFor( address );
		if( running != null )
			running.releaseWithNoCheck();
	}

	/** The running operation when it is for this address, else null; another device's events leave it running. */
	private BleOperation runningFor( String address ) {
		BleOperation running = mRunning;
		return running != null && running.getBundle() != null
				&& address.equals( running.getBundle().getString("Extra_Address") ) ? running : null;
	}
	
	private void respondDisconnect( String address, int error ) {
		mConnectingAddress.remove( address );
		
		// Only the running operation for this address is retried or released. A CONNECT that
		// fails in legacy mode is retried once. The flags are cleared and
		// WHAT_CHECK_CONNECT reruns the connect latch with the same bundle 2000 ms later. Because
		// mLegacyMode is then false, a second failure takes the else branch and is reported.
		BleOperation running = runningFor( address );
		if( running != null && running.getType() == BleOperation.E_Action.CONNECT && mLegacyMode ) {
			CookieLogger.d(CookieLogger.Tag.CS, "responseDisconnect send WHAT_CHECK_CONNECT");
			
			mKeepReconnect = false;
			mLegacyMode = false;
			mEventCallback.sendEmptyMessageDelayed(WHAT_CHECK_CONNECT, 2000 );
		}
		else {
			CookieLogger.d(CookieLogger.Tag.CS, "responseDisconnect call onDisconnected : reason = " + error);
			
			// Also reached when no operation runs for this address, such as a drop of a device
			// that was already connected.
			onDisconnected(address, error);
			if( running != null )
				running.releaseWithNoCheck();
		}
	}
	
	private void dispatchReadResult( String address, String uuidCharacteristic, byte[] value ) {
		if( uuidCharacteristic.equalsIgnoreCase("13bce641-a857-11e4-b3b4-080027629cc4")) {
			// The first byte becomes the value, and a null or empty result gives -1: {0x04, 0x00}
			// gives onTxPower(address, 4). Bytes are signed, so 0x80 would give -128. The four
			// alarm UUIDs report alarmType 0, and other UUIDs are dropped.
			onTxPower(address, value != null && value.length > 0 ? value[0] : -1 );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("d5d69a11-a595-4e36-aa1d-c7ee1c737bef")) {
			onLed( address, value != null && value.length > 0 ? value[0] : -1 );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4901-1a58-4312-83bf-fa968eb72af6")) {
			onPlayAlarm( address, 0 );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4904-1a58-4312-83bf-fa968eb72af6")) {
			onImmediateAlarm( address, 0 );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4902-1a58-4312-83bf-fa968eb72af6")) {
			onLinkLossAlarm( address, 0 );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4903-1a58-4312-83bf-fa968eb72af6")) {
			onConnectAlarm( address, 0 );
		}
	}
	
	private void dispatchWriteComplete( String address, String uuidCharacteristic, byte[] value ) {
		// A write result, success or null, is followed by a direct read-back of the same
		// characteristic, so the listener gets the device's current value. 2a06 writes report
		// onWriteImmediateAlert instead.
		if( uuidCharacteristic.equalsIgnoreCase("00002a06-0000-1000-8000-00805f9b34fb")) {
			onWriteImmediateAlert( address );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("13bce641-a857-11e4-b3b4-080027629cc4")) {
			readTxPower(address);
		}
		else if( uuidCharacteristic.equalsIgnoreCase("d5d69a11-a595-4e36-aa1d-c7ee1c737bef")) {
			readLed( address );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4901-1a58-4312-83bf-fa968eb72af6")) {
			readPlayAlarm( address );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4904-1a58-4312-83bf-fa968eb72af6")) {
			readImmediateAlarm( address );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4902-1a58-4312-83bf-fa968eb72af6")) {
			readLinkLossAlarm( address );
		}
		else if( uuidCharacteristic.equalsIgnoreCase("300a4903-1a58-4312-83bf-fa968eb72af6")) {
			readConnectAlarm( address );
		}
		
		// Releases the running operation for this address after every write result, including
		// failures reported with null.
		BleOperation running = runningFor( address );
		if( running != null )
			running.releaseWithNoCheck();
	}
	
	private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
		
		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onServiceAdded : status = "
							+ status + ", Uuid = " + service.getUuid());
			// Only successful adds move the two-step build on; a failed add posts nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Drops an unprocessed earlier WHAT_GATT_SERVICE, so only the newest added service
				// is handled.
				mEventCallback.removeMessages( WHAT_GATT_SERVICE );
				Message msg = mEventCallback.obtainMessage();
				msg.what = WHAT_GATT_SERVICE;
				msg.obj = service;
				mEventCallback.sendMessage(msg);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			
			if( device == null ) {
				CookieLogger.e(CookieLogger.Tag.CS, "[GattServerCallback] onConnectionStateChange - device is null"
							+" status: "+ status +" new state: "+ newState);
			}
			else {
				CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onConnectionStateChange "
								+ device.getAddress()
								+" status: "+ status
								+" new state: "+ newState);
				// One field for all devices, so the latest change from any connection wins.
				mGattServerConnectionState = newState;	
			}
		}
		
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
			CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onCharacteristicReadRequest "
					+ device.getName());

		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			
			CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onCharacteristicWriteRequest "
					+ device.getName() + ", value " + (value != null && value.length > 0 ? String.valueOf(value[0]) : "none"));
			// The response echoes the written value back with GATT_SUCCESS.
			if( responseNeeded )
				mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			
			// While a CONNECT for this device is running, its write to this GATT server ends the
			// connect. Non-legacy mode finishes at once; legacy mode rechecks 2000 ms later
			// through WHAT_CHECK_DISCONNECT. Any other write, from this device outside its connect
			// or from another device, is reported as onImmediateAlertChange.
			BleOperation running = runningFor(device.getAddress());
			if (running != null
					&& running.getType() == BleOperation.E_Action.CONNECT) {
				if( mLegacyMode )
					mEventCallback.sendMessageDelayed(mEventCallback.obtainMessage(WHAT_CHECK_DISCONNECT, device.getAddress()), 2000 );
				else
					finishConnect( device.getAddress(), device.getName());
			} else {
				onImmediateAlertChange(device.getAddress());
			}

		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattDescriptor descriptor) {
			CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onDescriptorReadRequest " + device.getName());
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
			CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onDescriptorWriteRequest " + device.getName());
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
			CookieLogger.d(CookieLogger.Tag.CS, "[GattServerCallback] onExecuteWrite " + device.getName());
		}
	};
	
	/**
	 * Unlike the receiver, counts only Wi-Fi as network here; mobile data is not checked.
	 */
	public void refreshConnectivityState() {
		mLocationOn = MediaUtils.isGpsEnabled( this );
		mNetworkOn = MediaUtils.isWifiConnected( this );
	}
	
	/**
	 * Goes through the handler instead of the command queue. ffe1 under ffe0 is the characteristic
	 * onCharacteristicChanged watches for values 1 and 2.
	 */
	public boolean notifyKeyPress( String address, boolean enable ) {
		Bundle bundle = new Bundle ();
		bundle.putString("Extra_Address", address);		
		bundle.putString("Extra_GroupUuid", "0000ffe0-0000-1000-8000-00805f9b34fb");			
		bundle.putString("Extra_ChildUuid", "0000ffe1-0000-1000-8000-00805f9b34fb");		
		bundle.putBoolean("Extra_KeyPress", enable);		
		
		mEventCallback.removeMessages(WHAT_SET_NOTIFICATON);

		Message msg = mEventCallback.obtainMessage();
		msg.what = WHAT_SET_NOTIFICATON;
		msg.obj = bundle;
		mEventCallback.sendMessage(msg);
		
		return true;
	}
	
	private void handleBluetoothOff() {
		// Runs at STATE_TURNING_OFF, and does nothing when the event manager has not been created.
		if( mCookieEventManager != null ) 
			mCookieEventManager.disconnectDevices();
	}
}
