/*
 * Robolectric shadow of Geocoder.getFromLocation: it returns whatever address Host.location last
 * stored, for any coordinates, or an empty list before any address is set.
 */
package com.torvozo.slogantag_productscan;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/** The host's geocoder: every Geocoder the app makes answers with the address the host gave. */
@Implements(Geocoder.class)
public class HostGeocoder {

    /**
     * Static, so it is shared by every Geocoder instance and stays set until replaced.
     */
    static Address address;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // maxResults is ignored; the list holds at most one address.
        return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
    }
}
