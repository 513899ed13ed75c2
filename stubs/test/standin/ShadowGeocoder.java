/*
 * Stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder that
 * answers from a table of places filled by its caller (robolectric.properties turns it on).
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    private static final List<Address> places = new ArrayList<>();

    /** A place found by any query that holds its name, and by the points nearest to it. */
    public static void addPlace(String name, String addressLine, double latitude, double longitude) {
        Address address = new Address(Locale.UK);
        address.setFeatureName(name);
        address.setAddressLine(0, addressLine);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (found.size() < maxResults
                    && locationName.toLowerCase().contains(place.getFeatureName().toLowerCase())) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>(places);
        found.sort((a, b) -> Double.compare(
                Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude),
                Math.hypot(b.getLatitude() - latitude, b.getLongitude() - longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }
}
