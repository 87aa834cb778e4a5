package com.talvovia.icookie.fragment;

import com.talvovia.icookie.model.GeofenceEvent;

/**
 * Takes the geofence event to show and toggles the location list, reporting whether it is now shown.
 */
public interface LocationHost {
    public void setLocation(GeofenceEvent event);
    public boolean toggleLocationList();
}
