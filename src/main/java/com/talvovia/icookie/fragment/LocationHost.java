package com.talvovia.icookie.fragment;

import com.talvovia.icookie.model.GeofenceEvent;

/**
 * Takes the geofence event to show and reports whether the location view is visible.
 */
public interface LocationHost {
    public void setLocation(GeofenceEvent event);
    public boolean isLocationVisible();
}
