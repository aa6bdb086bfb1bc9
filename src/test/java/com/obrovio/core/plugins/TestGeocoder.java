package com.obrovio.core.plugins;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow for the platform geocoder service: answers every lookup with the addresses set here. */
@Implements(Geocoder.class)
public class TestGeocoder {
    /**
     * Static, so it outlives a test; answer clears it before adding.
     */
    private static final List<Address> addresses = new ArrayList<>();

    /** Sets the answer of every lookup (the list is static: each test sets its own). */
    static void answer(Address... answer) {
        addresses.clear();
        addresses.addAll(java.util.Arrays.asList(answer));
    }

    @Implementation
    protected static boolean isPresent() {
        // Reported present so callers that check first go on to the lookups.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // A copy, so a caller cannot change the set answer; maxResults is not applied.
        return new ArrayList<>(addresses);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>(addresses);
    }
}
