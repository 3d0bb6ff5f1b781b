// Stand-in for the platform geocoding service behind android.location.Geocoder, for tests and the
// app's start: a Robolectric shadow answering from the addresses.csv resource (address;lat;lng).
package stubs;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registered in robolectric.properties; replaces Robolectric's own ShadowGeocoder. */
@Implements(Geocoder.class)
public class ShadowGeocoderStub {

    @Implementation
    protected static boolean isPresent() {
        // Always true, unlike a device without a geocoding service.
        return true;
    }

    /** Rows whose address matches ignoring case, spaces and punctuation; at most maxResults. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        if (locationName == null || maxResults < 1) {
            throw new IllegalArgumentException("locationName and maxResults > 0 are required");
        }
        List<Address> found = new ArrayList<>();
        String key = normalise(locationName);
        // Exact normalised matches only; never throws IOException as the platform can.
        for (String line : StubServerCore.resource("addresses.csv").split("\n")) {
            String[] f = line.trim().split(";");
            if (found.size() < maxResults && f.length == 3 && !line.startsWith("#")
                    && !key.isEmpty() && normalise(f[0]).equals(key)) {
                found.add(address(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2])));
            }
        }
        return found;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(locationName, maxResults));
    }

    static String normalise(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line.trim());
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setCountryCode("US");
        address.setCountryName("United States");
        return address;
    }
}
