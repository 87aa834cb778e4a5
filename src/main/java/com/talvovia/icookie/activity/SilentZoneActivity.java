/*
 * Keeps one cookie's silent zones in step between the database and GeofenceManager registrations.
 * Adding runs in order: the name and a location fix are checked, AddZoneTask looks up the place
 * name off the main thread, then onPostExecute inserts the zone, queues it in pendingZones and
 * asks GeofenceManager to register it. When the add result comes back, onAdded takes the oldest
 * queued zone and marks it registered on success. Removal, after a confirm dialog, unregisters the
 * zone, clears its flag and deletes its row. Every change reloads the list from the database
 * rather than editing zones directly.
 */
package com.talvovia.icookie.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.LocationManager2;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.geofence.GeofenceManager;
import com.talvovia.icookie.geofence.GeofenceOperationListener;
import com.talvovia.icookie.model.GeofenceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Lists one cookie's silent zones (its geofences), adds one at the phone's last known position and
 * removes one. Extra_Address is the cookie's MAC.
 */
public class SilentZoneActivity extends ServiceAlertActivity implements GeofenceOperationListener {

    /**
     * Every query, insert and registration flag on this screen is keyed by this value.
     */
    private String address;
    private CookieDatabase database;
    private GeofenceManager geofenceManager;

    private EditText nameInput;
    /**
     * Rebuilt from database.getGeofences(address) by loadZones; list positions index it when a
     * zone is removed.
     */
    private ArrayList<GeofenceData> zones = new ArrayList<>();
    private ArrayAdapter<GeofenceData> adapter;

    /**
     * Zones waiting for their add result. GeofenceManager answers every addGeofences call with
     * exactly one onAdded, in call order.
     */
    private LinkedList<GeofenceData> pendingZones = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_zone);
        getActionBar().setTitle(R.string.silentzone_title);

        address = getIntent().getStringExtra("Extra_Address");
        database = CookieDatabase.getInstance(this);
        // This activity is both the context and the operation listener, so onAdded and onRemoved
        // below receive the results.
        geofenceManager = new GeofenceManager(this, this);

        nameInput = (EditText) findViewById(R.id.edittext_zone_name);

        // Each row shows the zone's name over its place name.
        adapter = new ArrayAdapter<GeofenceData>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, zones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                GeofenceData zone = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(zone.getZoneName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(zone.getPlaceName());
                return row;
            }
        };

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps this same list, so position indexes zones directly.
                confirmRemove(zones.get(position));
            }
        });

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addZone();
            }
        });

        loadZones();
    }

    private void loadZones() {
        zones.clear();
        // A zone whose registration failed stays in the database, so it still shows up here after
        // the reload.
        zones.addAll(database.getGeofences(address));
        adapter.notifyDataSetChanged();
    }

    private void addZone() {
        // Surrounding spaces are trimmed, so a name of only spaces counts as empty.
        String name = nameInput.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(this, R.string.silentzone_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        Location location = getLastLocation();
        if (location == null) {
            Toast.makeText(this, R.string.silentzone_no_location, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cleared only after both checks pass, so a rejected name stays in the field for editing.
        nameInput.setText("");
        // The task holds its own name and location, so later edits to the field do not change this
        // zone.
        new AddZoneTask(name, location).execute();
    }

    /**
     * The newest last known fix of the enabled providers, or null when there is none or location
     * permission is missing.
     */
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Fixes are compared by timestamp alone, not accuracy: a fix from a minute ago wins over a
        // more precise one from an hour ago.
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers; a SecurityException ends the loop,
            // and whatever fix was found before it is returned.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return best;
    }

    private void confirmRemove(final GeofenceData zone) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.silentzone_remove, zone.getZoneName()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request id is all GeofenceManager gets; the row is deleted right
                        // away without waiting for onRemoved, which does nothing.
                        geofenceManager.removeGeofences(Collections.singletonList(zone.getRequestId()));
                        // Unregistering first recomputes the cookie's entered flag without this zone.
                        database.setGeofenceRegistered(address, zone.getRequestId(), false);
                        database.deleteGeofence(zone);
                        loadZones();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onAdded(Status status) {
        // The zone stays in the database either way; only its registered flag depends on the
        // status.
        GeofenceData zone = pendingZones.poll();
        // A null status counts as failure and shows the toast.
        if (status != null && status.isSuccess()) {
            database.setGeofenceRegistered(address, zone.getRequestId(), true);
        } else {
            Toast.makeText(this, R.string.silentzone_register_failed, Toast.LENGTH_SHORT).show();
        }
        loadZones();
    }

    @Override
    public void onRemoved(Status status) {
    }

    /**
     * Looks up the place name off the main thread, then stores and registers the zone.
     */
    private class AddZoneTask extends AsyncTask<Void, Void, String> {

        private String name;
        private Location location;

        AddZoneTask(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread; whatever string comes back, null included, becomes the
            // zone's place name.
            return LocationManager2.reverseGeocode(SilentZoneActivity.this,
                    location.getLatitude(), location.getLongitude());
        }

        @Override
        protected void onPostExecute(String placeName) {
            // The cookie's MAC leads the request id, which is how a transition finds its cookie.
            GeofenceData zone = new GeofenceData(address, name, placeName,
                    location.getLatitude(), location.getLongitude(), false);
            // Inserted before registration, so the row already exists when onAdded sets its
            // registered flag.
            database.insertGeofence(zone);
            loadZones();

            // Queued right before addGeofences, which keeps the queue in the same order as the
            // calls whose results it is matched against.
            pendingZones.add(zone);
            geofenceManager.addGeofences(zone.toGeofences());
        }
    }
}
