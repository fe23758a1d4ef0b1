/*
 * Stands in for the platform geocoder and returns, for any position asked, the address parts that
 * answer() last stored. reset() clears them between tests, so each test starts with no address.
 */
package fr.aldalio.app.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder (android.location.Geocoder) under Robolectric, registered in robolectric.properties: turns
 * any position into the address the host was given (Host.geocoder), or into nothing before that.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * These are static, so an answer set once is seen by every Geocoder the app creates; all three
     * stay null until answer() is called.
     */
    private static String postalCode;
    private static String locality;
    private static String countryCode;

    static void answer(String postalCode, String locality, String countryCode) {
        DeviceGeocoder.postalCode = postalCode;
        DeviceGeocoder.locality = locality;
        DeviceGeocoder.countryCode = countryCode;
    }

    @Implementation
    protected static boolean isPresent() {
        // Always reports a geocoder as available, whatever the answer stored.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        // A null country code, as after reset(), or a maxResults of 0 gives an empty list rather
        // than null.
        if (countryCode != null && maxResults > 0) {
            // The address's locale is always France, whatever the device's own locale.
            Address address = new Address(Locale.FRANCE);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setPostalCode(postalCode);
            address.setLocality(locality);
            address.setCountryCode(countryCode);
            found.add(address);
        }
        return found;
    }

    @Resetter
    public static void reset() {
        answer(null, null, null);
    }
}
