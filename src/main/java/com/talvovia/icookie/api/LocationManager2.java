/*
 * Answers location requests with the device's last known position and a reverse-geocoded address,
 * reported to a BleEventListener under each request id. enqueueRequest queues an id, and if the
 * queue was empty it posts a message to a background thread. That thread either fetches at once or
 * connects the Google Play services client, whose onConnected callback then fetches. The fetch
 * checks location permission, reads the fused provider's last location and geocodes it in an
 * AsyncTask. deliverPending then drains every queued id with that result, or with a null location
 * and an empty address on failure.
 */
package com.talvovia.icookie.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.service.BleEventListener;
import com.talvovia.icookie.service.CookieService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationManager2
    implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private static LocationManager2 instance = null;

  /**
   * Each call builds a new manager with its own thread and client and replaces the stored one. The
   * service serves as both the context and the listener.
   */
  public static LocationManager2 create(CookieService service) {
    instance = new LocationManager2(service, service);
    return instance;
  }

  /**
   * Returns null until create has run.
   */
  public static LocationManager2 getInstance() {
    return instance;
  }

  private Context context;
  private BleEventListener callback;
  private GoogleApiClient client;
  private HandlerThread handlerThread;
  private Handler handler;
  /**
   * Non-empty while a fetch is under way, which is how enqueueRequest tells whether a new fetch is
   * needed.
   */
  private ConcurrentLinkedQueue<String> pendingRequests;

  /**
   * Set by a field initializer, so it exists before the constructor builds the Handler that uses
   * it.
   */
  private Handler.Callback messageCallback = new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      if (client.isConnected()) {
        fetchLastLocation();
      } else {
        // When the client is not connected, the fetch goes on from onConnected or ends in
        // onConnectionFailed.
        client.connect();
      }
      return false;
    }
  };

  public LocationManager2(Context context, BleEventListener callback) {
    this.context = context;
    this.callback = callback;
    this.handlerThread =
        new HandlerThread("LocationManagerThread",
            Process.THREAD_PRIORITY_BACKGROUND);

    this.handlerThread.start();

    this.handler = new Handler(this.handlerThread.getLooper(), messageCallback);
    this.client =
        new GoogleApiClient.Builder(this.context)
            .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build();

    this.pendingRequests = new ConcurrentLinkedQueue<String>();
  }

  /**
   * Only a request arriving at an empty queue starts a fetch. Later ones wait and receive the same
   * result. The lock keeps a request from being added while deliverPending drains the queue.
   */
  public synchronized void enqueueRequest(String requestId) {

    // Example: if ids A and then B arrive before delivery, A posts the one message, B only joins
    // the queue, and both receive the same location.
    if (pendingRequests.isEmpty()) {
      pendingRequests.add(requestId);
      handler.sendEmptyMessage(0);
    } else {
      this.pendingRequests.add(requestId);
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {

    CookieLogger.error(CookieLogger.LogTag.SEARCH, "onConnectionFailed() : result = " + result);

    // The failure empties the queue, so the next request posts a new message and tries to connect
    // again.
    deliverPending(null, "");  // Location lookup failed.
  }

  @Override
  public void onConnected(Bundle connectionHint) {

    CookieLogger.debug(CookieLogger.LogTag.SEARCH, "onConnected()");
    fetchLastLocation();
  }

  @Override
  public void onConnectionSuspended(int cause) {

    CookieLogger.debug(CookieLogger.LogTag.SEARCH, "onConnectionSuspended() - cause = " + cause);
    // A successful reconnect calls onConnected, which fetches again. If the queue is empty, that
    // delivery reaches no listener call.
    client.connect(); // Retry
  }

  /**
   * Synchronized with enqueueRequest, so a request lands either before the drain and gets this
   * result, or after it and starts a new fetch.
   */
  private synchronized void deliverPending(Location location, String address) {
    String requestId;
    while (null != (requestId = pendingRequests.poll())) {
      this.callback.onLocationUpdate(requestId, location, address);
    }
  }

  /**
   * Runs the geocoder off the main thread, and onPostExecute then delivers the result on the main
   * thread.
   */
  private class AddressLookupTask extends AsyncTask<Void, String, String> {

    private Location location;

    public AddressLookupTask(Location location) {
      this.location = location;
    }

    @Override
    protected String doInBackground(Void... params) {
      String address =
          LocationManager2.reverseGeocode(context, location.getLatitude(),
              location.getLongitude());
      // An empty result is passed on unchanged.
      if (!address.isEmpty()) {
        // Strip the country name
        address = address.replace("대한민국 ", "");
      }
      return address;
    }

    @Override
    protected void onPostExecute(String address) {
      deliverAddress(address);
    }

    protected void deliverAddress(String address) {
      super.onPostExecute(address);
      // The location is delivered even when the address came back empty.
      deliverPending(location, address);
    }
  }

  private void fetchLastLocation() {

    int fineLocationPermissionState =
        android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    int coarseLocationPermissionState =
        android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

    // Either permission is enough to read the last location.
    boolean canAccessLocation =
        (fineLocationPermissionState == PackageManager.PERMISSION_GRANTED
            || coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED);

    if (canAccessLocation) {
      Location lastKnownLocation;
      lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(client);

      // The fused provider may have no cached fix. In that case the requests fail rather than wait
      // for a new one.
      if (lastKnownLocation == null) {
        deliverPending(null, ""); // Location lookup failed.
      } else {
        new AddressLookupTask(lastKnownLocation).execute();
      }
    } else {
      deliverPending(null, ""); // No location permission.
    }
  }

  /**
   * Returns the first address line of at most one match. It returns an empty string when no
   * Geocoder is present, nothing matches, the match has no address line, or the lookup throws.
   */
  public static String reverseGeocode(Context context, double latitude,
      double longitude) {
    String address = "";

    if (Geocoder.isPresent()) {
      try {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // Asks for at most one match.
        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        address = (addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) ? addresses.get(0).getAddressLine(0) : "";
      } catch (Exception e) {
      }
    }

    return address;
  }
}
