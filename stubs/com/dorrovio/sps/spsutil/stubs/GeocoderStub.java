/*
 * Stand-in for the platform's geocoding service, which can't be had here: a Robolectric shadow
 * of android.location.Geocoder, registered in src/test/resources/robolectric.properties.
 * It answers from the places that a caller adds: those within about 1 km of the coordinates,
 * nearest first, or null when none is, as the real service may answer. Out of service, it
 * throws an IOException, as the real service does when it can't be reached.
 */
package com.dorrovio.sps.spsutil.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStub {
    private static final float RANGE_METERS = 1000;
    private static final List<Address> places = new ArrayList<>();
    private static boolean outOfService = false;

    public static void addPlace(Address place) {
        places.add(place);
    }

    public static void setOutOfService(boolean out) {
        outOfService = out;
    }

    public static void reset() {
        places.clear();
        outOfService = false;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (outOfService)
            throw new IOException("Geocoding service not available");
        List<Address> near = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) <= RANGE_METERS)
                near.add(place);
        }
        near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return near.isEmpty() ? null : near.subList(0, Math.min(maxResults, near.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] meters = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, meters);
        return meters[0];
    }
}
