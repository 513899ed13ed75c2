/*
 * Service that records location fixes into a local SQLite table and uploads them to a server in
 * batches. onCreate starts GPS updates, or network updates if GPS is off. Each fix rereads the
 * saved trip id, end time and user id from default preferences, inserts a row with state 0, and
 * stops updates once the current time passes the end time. sendDB later posts unsent rows in packs
 * and marks them state 1 when the server replies "Got it". The static instance and appContext are
 * shared, and appContext must be set before getInstance, fullPath or loadUser run.
 */
package be.galvabex.openstreetcab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GlobalData extends Service implements LocationListener {
    /**
     * Built lazily by getInstance; file, database and preference access goes through the static
     * appContext, not this object's own context.
     */
    static GlobalData instance;
    String serverURL;
    /**
     * Holds -1 when no trip id was saved.
     */
    int tripID;
    /**
     * Unix time in seconds after which onLocationChanged stops updates; with the default 0, the
     * first fix stops them.
     */
    long endTime;
    long duration;
    String mUserID;
    LocationManager locationManager;
    static Context appContext;
    SQLiteDatabase database;


    /**
     * loadUser runs only when the instance is first created, while loadDB runs on every call and
     * reopens the database if it was closed.
     */
    static GlobalData getInstance () {//returns global data instance
        if (instance == null) {
            instance = new GlobalData();
            instance.loadUser();
        }
        instance.loadDB();
        return instance;
    }
    static String fullPath(String fname) {//creates full path inside the app's private directory for the given file name
        File mydir = appContext.getDir("", Context.MODE_PRIVATE);
        File fileWithinMyDir = new File(mydir, fname);
        return fileWithinMyDir.getAbsolutePath();
    }
    void loadDB () {// opens the local db1.sqlite database unless it is already open
        // A closed handle is replaced with a new helper's writable database, so database is usable
        // right after this call.
        if (database == null || !database.isOpen()) {
            DBh sqlh = new DBh(appContext,fullPath("db1.sqlite"));
            database = sqlh.getWritableDatabase();
        }
    }
    private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }
    void sendDB() {//send unsent points to the server in packs of up to 999
        try {
            // Each pass queries the unsent rows again, so once a pack is marked sent the next pass
            // picks up the rows that follow. The loop ends on an empty result, on a reply without
            // "Got it", or on any exception.
            while (true) {
                Log.v("1", "trying to send a pack");
                Cursor cursor = database.rawQuery("select * from gpslog WHERE state < 1", null);
                // A new connection is opened for each pack, before it is known whether any rows
                // remain.
                URL url = new URL(this.serverURL + "packloadv2_3.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "");
                connection.setRequestMethod("POST");
                // 300000 ms is a five-minute connect timeout.
                connection.setConnectTimeout(300000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

                int wNum = 0;
                String ids = "";
                while (cursor.moveToNext()) {
                    // Each row becomes a parenthesised tuple with userid and descr in single
                    // quotes, e.g. (100, 50.8, 4.3, 12, 3, 'u1', 0.0, 0.0, 'Location[...]').
                    String sOne = "(" + cursor.getInt(cursor.getColumnIndexOrThrow("time_in_s")) + ", " +
                            cursor.getFloat(cursor.getColumnIndexOrThrow("latitude")) + ", " +
                            cursor.getFloat(cursor.getColumnIndexOrThrow("longitude")) + ", " +
                            cursor.getInt(cursor.getColumnIndexOrThrow("accuracy_in_m")) + ", " +
                            cursor.getInt(cursor.getColumnIndexOrThrow("trip_id")) + ", '" +
                            cursor.getString(cursor.getColumnIndexOrThrow("userid")) + "', " +
                            cursor.getFloat(cursor.getColumnIndexOrThrow("speed")) + ", " +
                            cursor.getFloat(cursor.getColumnIndexOrThrow("course")) + ", '" +
                            cursor.getString(cursor.getColumnIndexOrThrow("descr")) + "')";


                    // Entries are numbered from entry0 in cursor order, and the eids are collected
                    // in the same order for the later update.
                    params.add(new Pair("entry" + wNum, sOne));

                    if (wNum > 0)
                        ids = ids + ",";
                    ids = ids + cursor.getInt(cursor.getColumnIndexOrThrow("eid"));
                    wNum++;
                    // At most 999 rows go per pack; e.g. 2500 unsent rows are sent as 999, 999 and
                    // 502.
                    if (wNum >= 999)
                        break;
                }
                cursor.close();
                if (wNum == 0) {
                    Log.v("1", "appeared to be empty");
                    return;
                }
                // The count is inserted at index 0, so it leads the body ahead of entry0.
                params.add(0, new Pair("number","" + wNum));
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();
                InputStream is = connection.getInputStream();
                String resp = convertStreamToString(is);
                Log.v("1", resp);
                // On a reply without "Got it" the rows stay at state 0 and are sent again on a
                // later call.
                if (! resp.contains("Got it"))
                    return;
                // Only the eids in this pack are marked, so rows inserted during the upload stay
                // unsent.
                String query = "update gpslog set state=1 where eid IN (" + ids + ")";
                database.execSQL(query);
            }

        } catch (Exception e) {
            // Any network or SQL error ends the whole upload, and packs already marked stay
            // marked.
            Log.e("Exception", "SendDB failed: " + e.toString());
        };

    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
    @Override
    public void onCreate () {
        run();
    }

    /**
     * Asks for updates at most every 30 s and 100 m, from GPS if it is enabled, otherwise from the
     * network provider; if neither is enabled, no listener is registered. A denied permission
     * shows up as SecurityException and is only logged.
     */
    private void run() {
        // Acquire a reference to the system Location Manager
        this.locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 100, GlobalData.this);
            } else {
                if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, GlobalData.this);

            }
        } catch (SecurityException e) {
            Log.v("1","Failed to enable location updates from global data");
        }
    }
    void stopLocUpdates () {
        try {
            // Unregisters this listener; onLocationChanged calls this once a fix arrives after
            // endTime.
            this.locationManager.removeUpdates(GlobalData.this);
        } catch (SecurityException e) {
            Log.v("1","Failed to disable location updates from global data");
        }

    }
    void loadUser () {//load this service settings from values saved before
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        this.serverURL = "https://gw.taxitracker.example/";
        // Missing keys fall back to trip -1, end time 0 and user "unknown"; the server URL is
        // fixed here and not read from preferences.
        this.tripID = settings.getInt("trip_id", -1);
        this.endTime = settings.getLong("end_time", 0L);
        this.mUserID = settings.getString("user_id", "unknown");

    }

    void saveUser () {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor _ed = settings.edit();
        // Saves trip id and end time but not the user id, which loadUser only reads.
        _ed.putInt("trip_id", tripID);
        _ed.putLong("end_time", endTime);
        _ed.apply();

    }
    @Override
    public void onLocationChanged(Location location) {
        // Called when a new location is found.

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        int acc = (int)location.getAccuracy();
        // The fix time is converted from milliseconds to whole seconds, e.g. 1234567 ms becomes
        // 1234; accuracy is cut down to whole metres.
        long tsi = location.getTime() / 1000L;
        double cspeed = location.getSpeed();
        String desc = location.toString();
        double ang = location.getBearing();

        // Preferences are read again on every fix, so a trip id or end time saved elsewhere
        // applies from the next point onward.
        loadDB();
        loadUser();
        String query = "insert into gpslog(time_in_s, latitude, longitude, accuracy_in_m, trip_id, userid, speed, course, descr) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Values are bound as parameters, and state keeps its default 0, which marks the row
        // unsent for sendDB.
        database.execSQL(query, new Object[] {tsi, lat, lng, acc, this.tripID, mUserID, cspeed, ang, desc});
        Long tsLong = System.currentTimeMillis() / 1000;
        // The point is stored before this check, so the fix that crosses endTime is still kept.
        if (tsLong > this.endTime)
            stopLocUpdates();
        Log.v("1","added point");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Returns the UTF-8 form encoding of src, or logs the error and falls back to an empty result.
     */
    static String urlEncode(String src) {
        String s;


        try {
            s = URLEncoder.encode(src, "utf-8");
        }
        catch (Exception e) {
            Log.v("err",e.getLocalizedMessage());
            s = "";
        }
        return s;


    }
    /**
     * Reads line by line and appends a newline after each line, so CR LF endings come back as LF.
     * A read error keeps the text read so far, and the stream is closed either way.
     */
    static String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    /**
     * Returns the whole body of a GET, or null on any exception, including the IOException
     * getInputStream throws for an error status.
     */
    static String getUnSafeHTTP(String surl) {
        String s;
        try {
            URL url = new URL(surl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            connection.connect();

            InputStream is = connection.getInputStream();
            s = convertStreamToString(is);

        } catch (Exception e) {
            Log.e("Exception", "GetString failed: " + e.toString());
            return null;
        }
        return s;
    }

    /**
     * Returns the text between the first start_msg and the first end_msg after it; null if the
     * fetch fails or either marker is missing. E.g. body "a[x]b" with "[" and "]" yields "x".
     */
    static String getSafeUnsavedHTTP(String surl, String start_msg, String end_msg) {
        String Contents = getUnSafeHTTP(surl);

        if (Contents  == null)
            return null;
        int ind1 = Contents.indexOf(start_msg);
        if (ind1 < 0)
            return null;
        Contents = Contents.substring(ind1 + start_msg.length());
        int ind2 = Contents.indexOf(end_msg);
        if (ind2 < 0)
            return null;
        return Contents.substring(0, ind2);

    }

}
