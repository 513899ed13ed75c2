/*
 * Robolectric tests of trip logging: the GlobalData service writes location fixes of a permitted
 * trip into the gpslog table, and unsent rows are uploaded to the tracker server. permittedTrip
 * sets the trip id and duration on the singleton, has main start monitoring, then creates the
 * service from the intent main started. fix feeds one GPS fix and idles the main looper so the
 * listener has run. A row's state is 0 until an upload the server accepts marks it 1.
 */
package be.galvabex.openstreetcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class TripLogTest {
    Servers servers;
    ActivityController<MainActivity> controller;
    ShadowLocationManager locations;

    @Before
    public void start() throws Exception {
        GlobalData.instance = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "rider-1");
        servers = new Servers();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("cityName", "London").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** As a permitted trip with this answer does: monitoring started, then the service created from its intent. */
    GlobalData permittedTrip(int tripId, long duration) {
        GlobalData.getInstance().tripID = tripId;
        GlobalData.getInstance().duration = duration;
        controller.get().startMonitoring();
        // Creating the service registers the service itself as a location listener, which the
        // tests find in the location manager's listener list.
        return Robolectric.buildService(GlobalData.class, shadowOf(controller.get()).getNextStartedService()).create().get();
    }

    void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    long count(String where) {
        return DatabaseUtils.queryNumEntries(GlobalData.getInstance().database, "gpslog", where);
    }

    @Test
    public void serviceLogsFixesOfThePermittedTrip() {
        GlobalData service = permittedTrip(42, 600);
        fix(51.5237, -0.1585);

        Cursor row = GlobalData.getInstance().database.rawQuery("select * from gpslog", null);
        assertTrue(row.moveToFirst());
        assertEquals(42, row.getInt(row.getColumnIndexOrThrow("trip_id")));
        assertEquals("rider-1", row.getString(row.getColumnIndexOrThrow("userid")));
        assertEquals(51.5237, row.getFloat(row.getColumnIndexOrThrow("latitude")), 1e-4);
        // State 0 marks a row that has not been uploaded yet.
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow("state")));
        row.close();
        assertTrue(locations.getLocationUpdateListeners().contains(service));
    }

    @Test
    public void serviceStopsListeningAfterTheTripEnd() {
        // The end time is now - 1000 + 900, which is 100 s in the past. The first fix is still
        // logged, and the service stops listening after it.
        GlobalData service = permittedTrip(43, -1000);
        fix(51.5237, -0.1585);

        assertEquals(1, count("trip_id = 43"));
        assertFalse(locations.getLocationUpdateListeners().contains(service));
    }

    @Test
    public void serviceTakesTheNetworkWithoutGps() {
        // With GPS off and the network provider on, the service listens on the network provider
        // instead.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GlobalData service = permittedTrip(44, 600);

        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service));
    }

    @Test
    public void resumeUploadsLoggedPointsInPacks() throws Exception {
        permittedTrip(45, 600);
        fix(51.5237, -0.1585);
        // One logged fix plus 1000 inserted rows gives 1001 unsent points. The server refuses a
        // request with more than 1000 fields, and each request also carries a point count, so the
        // points cannot go in a single request.
        for (int i = 0; i < 1000; i++)
            GlobalData.getInstance().database.execSQL("insert into gpslog(time_in_s, latitude, longitude, trip_id, userid, descr)"
                    + " values (?, ?, ?, ?, ?, ?)", new Object[] {i, 51.5, -0.1, 45, "rider", "point " + i});

        // Pausing and then resuming main starts the upload, which runs off this thread. The loop
        // polls up to 200 × 50 ms, about 10 s, until all 1001 rows show state 1.
        controller.pause().resume();
        for (int wait = 0; wait < 200 && count("state = 1") < 1001; wait++)
            Thread.sleep(50);

        assertEquals(1001, count("state = 1"));
        assertEquals(1001, servers.points.size());
        // Index 4 of a received point is its trip id.
        assertEquals("45", servers.points.get(0)[4]);
    }

    @Test
    public void pointsTheServerRefusesStayUnsent() {
        GlobalData.getInstance().database.execSQL("insert into gpslog(time_in_s, latitude, longitude, trip_id, userid, descr)"
                + " values (?, ?, ?, ?, ?, ?)", new Object[] {1, 51.5, -0.1, 46, "o'rider", "point"});
        GlobalData.getInstance().sendDB();

        assertEquals(0, servers.points.size());
        assertEquals(1, count("state = 0"));
    }
}
