/*
 * Fills one row per GeofenceEvent by inflating the given layout, reusing convertView when one is
 * passed, and setting the row's title to the event's address, its state to a lost or found label
 * colored by transition, and its time to the formatted event time.
 */
package com.talvovia.icookie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.model.GeofenceEvent;

import java.util.ArrayList;

/**
 * Rows of geofence events: place name, what happened there and when.
 */
public class LocationListAdapter extends ArrayAdapter<GeofenceEvent> {

    /**
     * getView inflates this layout itself instead of calling super.getView, so the layout must
     * contain the title, state and time text views looked up there.
     */
    private final int layoutId;

    public LocationListAdapter(Context context, int layoutId, ArrayList<GeofenceEvent> locations) {
        super(context, layoutId, locations);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        GeofenceEvent location = getItem(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.textview_title);
        TextView stateView = (TextView) convertView.findViewById(R.id.textview_state);
        TextView timeView = (TextView) convertView.findViewById(R.id.textview_time);

        titleView.setText(location.getAddress());
        // Same wording and colors as the map marker window: red for a lost connection, blue
        // otherwise.
        if (location.getTransition() == GeofenceEvent.Transition.DISCONNECT) {
            stateView.setText(R.string.connection_lost);
            // Colors are opaque ARGB, with alpha FF followed by red, green and blue.
            stateView.setTextColor(0xFFFF5050);
        } else {
            // Every transition other than DISCONNECT lands here and reads as found.
            stateView.setText(R.string.find);
            stateView.setTextColor(0xFF34B1DF);
        }
        // The time is formatted by CookieUtils using this adapter's context.
        timeView.setText(CookieUtils.formatTimestamp(getContext(), location.getTime()));
        return convertView;
    }
}
