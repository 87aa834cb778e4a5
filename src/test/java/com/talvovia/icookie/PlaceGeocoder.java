package com.talvovia.icookie;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for every Geocoder the app makes (Robolectric's keeps places per object):
 * answers the place a test sets, or nothing. Named in robolectric.properties.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {

    public static String place;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        if (place != null) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, place);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            addresses.add(address);
        }
        return addresses;
    }
}
