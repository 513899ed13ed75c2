/*
 * Lets the user pick a city, enter an origin and a destination (or take the origin from the device
 * location), turns both into coordinates with the platform Geocoder, then queries a server and
 * shows its HTML reply in a WebView. The fields fromLoc, toLoc, gpsLoc, gpsString, shouldSubmit
 * and userEnteredFrom are shared by the editor and focus listeners, the background geocoding tasks
 * and onSubmitBtn. A submit reaches queryServerInit only when neither field has focus and both
 * fromLoc and toLoc are set. Otherwise onSubmitBtn sets shouldSubmit and starts a geocode, whose
 * onPostExecute calls onSubmitBtn again. After a reply, tripid and duration tags go into
 * GlobalData, and a stored consent state decides whether trip monitoring starts as a service.
 */
package be.galvabex.openstreetcab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.yandex.metrica.YandexMetrica;

import java.util.List;

/**
 * The activity registers itself with LocationManager, so location fixes arrive in
 * onLocationChanged on this object.
 */
public class MainActivity extends Activity implements LocationListener {

    /**
     * city is the full name from the cityName preference, and cityShort is "London" or "NY" as set
     * by selectCity. Both are used to decide whether typed text already names the city.
     */
    String city, cityShort;

    /**
     * True while the origin is typed by the user. When false, setGpsFrom overwrites the origin
     * field with the reverse-geocoded device address. It is set true when the origin gains focus,
     * and false by the location button or an empty origin.
     */
    boolean userEnteredFrom = true;

    /**
     * fromLoc and toLoc stay null until geocoding succeeds, and onSubmitBtn treats null as "still
     * needs geocoding". gpsLoc is the latest fix from the location provider.
     */
    Location fromLoc = null, toLoc = null, gpsLoc = null;

    /**
     * Reverse-geocoded address of the last fix, with a trailing space after each line. It is reset
     * to empty when the lookup throws.
     */
    String gpsString = "";

    /**
     * Marks a submit that is waiting for a geocode to finish. onSubmitBtn clears it on entry and
     * sets it again whenever it has to defer.
     */
    boolean shouldSubmit = false;

    /**
     * Field text copied on the UI thread just before the background geocoding task reads it.
     */
    String originText = "", destinationText = "";

    /**
     * Also called when the reply page follows a "backbtn" link.
     */
    @Override
    public void onBackPressed() {
        // While a server reply is shown, Back returns to the form instead of leaving the activity.
        if (findViewById(R.id.responseWebView).getVisibility() == View.VISIBLE) {
            findViewById(R.id.responseWebView).setVisibility(View.GONE);
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Request code 1717 is matched in onActivityResult, which re-runs selectCity whatever the
     * result code is.
     */
    void runCitySelector(){
        Intent intent = new Intent(this, CityChoiceActivity.class);
        startActivityForResult(intent, 1717);
    }

    /**
     * Returns false in two cases: when no city is stored (it then opens the selector), or when the
     * stored name matches neither known city (city is then reset to null). Returns true only after
     * the whole form has been themed. Both fields are emptied on each call.
     */
    boolean selectCity(){
        Typeface nsbold = Typeface.createFromAsset(getAssets(), "fonts/NeoSans Bold.otf");
        Typeface nsit = Typeface.createFromAsset(getAssets(), "fonts/NeoSans Italic.otf");

        ((TextView)findViewById(R.id.header)).setTypeface(nsbold);
        ((TextView)findViewById(R.id.subheader)).setTypeface(nsit);
        ((EditText) findViewById(R.id.orET)).setTypeface(nsit);
        ((EditText) findViewById(R.id.destET)).setTypeface(nsit);
        ((TextView)findViewById(R.id.orLabel)).setTypeface(nsit);
        ((TextView)findViewById(R.id.destLabel)).setTypeface(nsit);
        ((Button)findViewById(R.id.submitBtn)).setTypeface(nsbold);
        ((TextView)findViewById(R.id.waitingLabel)).setTypeface(nsbold);

        ((TextView)findViewById(R.id.orET)).setText("");
        ((TextView)findViewById(R.id.destET)).setText("");

        // A null cityName means no city has been chosen yet, so the form is left unthemed until
        // the selector returns.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        city = settings.getString("cityName", null);

        if (city == null) {
            runCitySelector();
            return false;
        }

        String prefix = "";
        int tcol = 0, etcol = 0;

        // Matching uses contains, so a name such as "London, UK" also selects the London theme.
        // tcol (dark text on a light grey page) and etcol (light text inside the field
        // backgrounds) are opaque ARGB colours.
        if (city.contains("London")) {
            prefix = "lon";
            cityShort = "London";
            ((Button)findViewById(R.id.submitBtn)).setText("Uber or Black");
            tcol = 0xFF000000; etcol = 0xffFFFFFF;
            findViewById(R.id.scrollView).setBackgroundColor(Color.rgb(243,243,243));
            ((TextView)findViewById(R.id.waitingLabel)).setTextColor(Color.rgb(51,51,51));
        }
        else if (city.contains("New York")) {
            prefix = "ny";
            cityShort = "NY";
            ((Button)findViewById(R.id.submitBtn)).setText("Uber or Yellow");
            tcol = 0xffFFFFFF; etcol = 0xFF000000;
            findViewById(R.id.scrollView).setBackgroundColor(Color.rgb(134,134,134));
            ((TextView)findViewById(R.id.waitingLabel)).setTextColor(Color.rgb(238,238,238));
        }

        // Reached with an empty prefix only when neither city branch matched.
        if (prefix == "") {
            city = null;
            return false;
        }

        ((TextView)findViewById(R.id.header)).setTextColor(tcol);
        ((TextView)findViewById(R.id.subheader)).setTextColor(tcol);
        ((TextView)findViewById(R.id.orLabel)).setTextColor(tcol);
        ((TextView)findViewById(R.id.destLabel)).setTextColor(tcol);

        ((TextView) findViewById(R.id.orET)).setTextColor(etcol);
        ((TextView) findViewById(R.id.orET)).setHintTextColor(etcol);

        ((TextView) findViewById(R.id.destET)).setTextColor(etcol);
        ((TextView) findViewById(R.id.destET)).setHintTextColor(etcol);

        ((TextView) findViewById(R.id.orET)).setHint("Place in "+city);
        ((TextView) findViewById(R.id.destET)).setHint("Place in "+city);

        ((TextView)findViewById(R.id.subheader)).setText(city);

        // Drawable names are built from the prefix, e.g. "lon_submit" or "ny_submit", and are
        // looked up by name. Each prefix therefore needs the drawables _submit, _city_choice,
        // _promo, _origin_bg and _dest_bg.
        findViewById(R.id.submitBtn).setBackgroundResource(getResources().getIdentifier(
                prefix+"_submit", "drawable", getPackageName()));

        ((ImageButton)findViewById(R.id.cityChoiceBtn)).setImageResource(getResources().getIdentifier(
                prefix+"_city_choice", "drawable", getPackageName()));
        ((ImageButton)findViewById(R.id.promoBtn)).setImageResource(getResources().getIdentifier(
                prefix+"_promo", "drawable", getPackageName()));

        findViewById(R.id.orET).setBackgroundResource(getResources().getIdentifier(
                prefix+"_origin_bg", "drawable", getPackageName()));
        findViewById(R.id.destET).setBackgroundResource(getResources().getIdentifier(
                prefix+"_dest_bg", "drawable", getPackageName()));

        return true;

    }

    /**
     * Stores the fix, then reverse-geocodes it off the UI thread. The address goes into gpsString,
     * not into the task's result. onPostExecute always calls setGpsFrom, which changes the origin
     * field only when userEnteredFrom is false.
     */
    @Override
    public void onLocationChanged(Location location) {
        gpsLoc = location;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String s = "error";

                try {
                    Geocoder gc = new Geocoder(MainActivity.this);
                    // Without a geocoder backend, gpsString keeps its previous value.
                    if (Geocoder.isPresent()) {
                        // Only the first match is used. An empty result list throws on get(0), and
                        // the catch then clears gpsString.
                        Address address =  gc.getFromLocation(gpsLoc.getLatitude(), gpsLoc.getLongitude(), 1).get(0);

                        s = "";
                        // Address lines are joined with spaces, e.g. "10 Baker St" and "London"
                        // give "10 Baker St London ".
                        for (int i=0; i<=address.getMaxAddressLineIndex(); i++)
                            s += address.getAddressLine(i) + " ";

                        gpsString = s;
                    }

                    s = null;

                } catch (Exception err) {
                    gpsString = "";
                }

                return s;
            }

            @Override
            protected void onPostExecute(String res) {
                setGpsFrom();
            }
        }.execute();

    }

    /**
     * Status changes are ignored. The provider is chosen only when updates are requested in
     * onResume.
     */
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
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    public void hideSoftKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Stops location updates while the activity is not in the foreground. The matching request is
     * made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        com.yandex.metrica.YandexMetrica.onPauseActivity(this);
        removeLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();

        Mint.startSession(this);

        // If reporting the resume throws, the metrics library is initialized here with a separate
        // key instead.
        try {
            com.yandex.metrica.YandexMetrica.onResumeActivity(this);
        } catch (Exception e) {
            com.yandex.metrica.YandexMetrica.initialize(getApplicationContext(), "YOUR_YANDEX_METRICA_FALLBACK_KEY");
        }

        // Refreshed on each resume so GlobalData holds this activity as its context.
        GlobalData.appContext = this;

        // sendDB runs on its own thread to keep it off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalData.getInstance().sendDB();
            }
        }).start();

        initLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        Mint.closeSession(this);
    }

    LocationManager locationManager;

    /**
     * Prefers the GPS provider and falls back to the network provider only when GPS is disabled.
     * With neither provider enabled, no updates are requested and gpsLoc keeps its last value.
     * Updates come at most every 3000 ms, with no minimum distance.
     */
    void initLocationUpdates() {
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        try {
            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        3000L,
                        0,
                        this);
            } else {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            3000L,
                            0,
                            this);
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is not granted, so the user is told instead of the
            // activity crashing.
            Toast.makeText(this, "Failed to enable location updates", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * locationManager is assigned only in initLocationUpdates. The generic catch also covers a
     * call made before that assignment.
     */
    void removeLocationUpdates() {
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.v("seq err", e.getLocalizedMessage());
        } catch (Exception e) {
            Log.v("err", e.getLocalizedMessage());
        }
    }

    /**
     * A cancelled selector also lands here. If still no city is stored, selectCity opens the
     * selector again, so the form cannot be used until a city is chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1717)
            selectCity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Crash reporting and metrics are started before super.onCreate, so the rest of onCreate
        // already runs under them.
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        YandexMetrica.initialize(getApplicationContext(), "YOUR_YANDEX_METRICA_KEY");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        GlobalData.appContext = this;

        // Must come after setContentView because it looks up and themes the layout's views.
        selectCity();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Saves the device's ANDROID_ID under user_id in the default preferences.
        editor.putString("user_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        editor.apply();

        // by keyboard

        ((EditText) findViewById(R.id.destET)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and flags a submit, so a successful destination geocode
                // goes straight on to onSubmitBtn. Search only geocodes.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    shouldSubmit = true;
                }

                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    onToFinishedChanging();
                    v.clearFocus();
                }

                // Returning false leaves the keyboard's default handling of the action in place.
                return false;
            }
        });

        findViewById(R.id.destET).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the destination field also geocodes it. This is how onSubmitBtn's focus
                // move to the header starts the lookup.
                if (hasFocus == false) onToFinishedChanging();
            }
        });

        ((EditText) findViewById(R.id.orET)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    onFromFinishedChanging();
                    v.clearFocus();
                }

                return false;
            }
        });

        findViewById(R.id.orET).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus marks the origin as typed, so later GPS fixes no longer overwrite
                // it. Losing focus geocodes it.
                if (hasFocus == false) onFromFinishedChanging();
                else userEnteredFrom = true;
            }
        });

        findViewById(R.id.geoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the origin to the device location. If no fix has arrived yet, fromLoc
                // becomes null and the field shows gpsString, which may be empty.
                userEnteredFrom = false;
                setGpsFrom();
            }
        });

        findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitBtn();
            }
        });
        findViewById(R.id.cityChoiceBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runCitySelector();
            }
        });
        findViewById(R.id.promoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the promotion page in whatever app handles a web view intent.
                String furl = "http://www.promo.example/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(furl));
                startActivity(i);
            }
        });

        // response

        ((WebView)findViewById(R.id.responseWebView)).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean consumed = false;

                String twitterkey = "twshare";
                if (url.contains(twitterkey)) {
                    // The text starts one character past the marker, which skips a separator. For
                    // example, "...twshare=Cheap%20ride" gives "Cheap%20ride", and that text is
                    // inserted into the tweet link as it is.
                    String tweetUrl = String.format(
                            "https://twitter.com/intent/tweet?text=%s&url=%s",
                            url.substring(url.indexOf(twitterkey)+twitterkey.length()+1), "http://app.example"
                    );

                    // Twitter
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                    // If a Twitter app can handle the link, the intent is pinned to it. Otherwise
                    // the system picks a handler such as a browser.
                    final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
                    for (final ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                            intent.setPackage(info.activityInfo.packageName);
                        }
                    }
                    startActivity(intent);

                    consumed = true;
                } else if (url.contains("sfeedback")) {
                    // Email

                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to email apps. When none exists,
                    // the catch opens the website form instead.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"contact@app.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Android app feedback");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        String furl = "http://www.app.example/#ajaxform";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(furl));
                        startActivity(browserIntent);
                    }

                    consumed = true;
                } else if (url.contains("backbtn")) {
                    onBackPressed();
                    consumed = true;
                }

                // Links without a marker are passed to the default WebViewClient behaviour.
                if (!consumed)
                    consumed = super.shouldOverrideUrlLoading(view, url);

                return consumed;
            }
        });

        ((TextView)findViewById(R.id.waitingLabel)).setText(Html.fromHtml("<center><br>We are now crunching millions of data records to help you discover the cheapest option for your journey.<br></center>"));
    }

    /**
     * A non-empty origin gets the city appended unless it already mentions city or cityShort. For
     * example, "Baker Street" becomes "Baker Street, London", while "Times Square NY" is left as
     * it is. fromLoc is cleared first, so a failed lookup keeps submission blocked. An empty
     * origin switches to the device location instead.
     */
    void onFromFinishedChanging() {
        TextView fromET = (TextView)findViewById(R.id.orET);
        String rtext = fromET.getText().toString();

        if (rtext.length() > 0) {

            if (!(rtext.toLowerCase().contains(city.toLowerCase()) ||
                    rtext.toLowerCase().contains(cityShort.toLowerCase()))) {
                rtext += ", " + city;
                fromET.setText(rtext);
            }

            fromLoc = null;

            final Geocoder gc = new Geocoder(this);
            // Without a geocoder backend nothing further happens, and fromLoc stays null.
            if (gc.isPresent()) {

                // Read after the city is appended, so the geocoder sees the completed text.
                originText = ((TextView) findViewById(R.id.orET)).getText().toString();

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String s = null;
                        try {
                            // Takes the first match only. No match throws on get(0), which yields
                            // null and the error toast.
                            Address address = gc.getFromLocationName(originText, 1).get(0);

                            s = "";
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                                s += address.getAddressLine(i) + " ";

                            // store loc
                            fromLoc = new Location("");
                            fromLoc.setLatitude(address.getLatitude());
                            fromLoc.setLongitude(address.getLongitude());

                        } catch (Exception err) {
                            s = null;
                        }


                        return s;
                    }

                    @Override
                    protected void onPostExecute(String resp) {
                        // On success, the field is replaced by the geocoder's formatted address,
                        // and a pending submit is resumed.
                        if (resp != null) {
                            ((TextView)findViewById(R.id.orET)).setText(resp);

                            if (shouldSubmit)
                                onSubmitBtn();
                        } else {
                            Toast.makeText(MainActivity.this, "Can't find origin address, please check it", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        } else {
            // An empty origin means "use the device location", and a pending submit continues with
            // whatever fromLoc setGpsFrom leaves.
            userEnteredFrom = false;
            setGpsFrom();

            if (shouldSubmit)
                onSubmitBtn();
        }
    }

    /**
     * Same flow as the origin, for the destination and toLoc. An empty destination does nothing,
     * so toLoc stays as it was.
     */
    void onToFinishedChanging() {
        TextView toET = (TextView) findViewById(R.id.destET);
        String rtext = toET.getText().toString();

        if (rtext.length() > 0) {

            if (!(rtext.toLowerCase().contains(city.toLowerCase()) ||
                    rtext.toLowerCase().contains(cityShort.toLowerCase()))) {
                rtext += ", " + city;
                toET.setText(rtext);
            }

            toLoc = null;

            final Geocoder gc = new Geocoder(this);
            if (gc.isPresent()) {

                destinationText = ((TextView)findViewById(R.id.destET)).getText().toString();

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String s = null;
                        try {
                            Address address = gc.getFromLocationName(destinationText, 1).get(0);

                            s = "";
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                                s += address.getAddressLine(i) + " ";

                            // store loc
                            toLoc = new Location("");
                            toLoc.setLatitude(address.getLatitude());
                            toLoc.setLongitude(address.getLongitude());

                        } catch (Exception err) {
                            s = null;
                        }


                        return s;
                    }

                    @Override
                    protected void onPostExecute(String resp) {
                        // A pending submit resumes here once the destination has resolved.
                        if (resp != null) {
                            ((TextView)findViewById(R.id.destET)).setText(resp);

                            if (shouldSubmit)
                                onSubmitBtn();
                        } else {
                            Toast.makeText(MainActivity.this, "Can't find destination address, please check it", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }

        }
    }

    /**
     * Only acts when the origin is not user-typed. The fix is copied into a new Location, so later
     * changes to gpsLoc do not reach fromLoc.
     */
    void setGpsFrom() {

        if (!userEnteredFrom) {
            ((TextView)findViewById(R.id.orET)).setText(gpsString);

            if (gpsLoc != null) {
                fromLoc = new Location(gpsLoc);
            } else {
                fromLoc = null;
            }
        }
    }

    /**
     * Advances a submit by at most one step per call, checking the origin before the destination.
     * For example, with both fields typed and the destination focused, focus moves to the header
     * and the destination is geocoded. Its onPostExecute calls back here, finds fromLoc null and
     * geocodes the origin. The next callback finds both set and queries the server.
     */
    void onSubmitBtn() {
        shouldSubmit = false;

        // Moving focus to the header fires the field's focus-lost listener, which starts the
        // geocode. shouldSubmit makes that geocode resume the submit.
        if (findViewById(R.id.orET).isFocused()) {
            shouldSubmit = true;
            findViewById(R.id.header).requestFocus();
            hideSoftKeyboard();
        }
        else if (findViewById(R.id.destET).isFocused()) {
            findViewById(R.id.header).requestFocus();
            shouldSubmit = true;
            hideSoftKeyboard();
        }
        else if (fromLoc == null) {
            String rtext = ((TextView) findViewById(R.id.orET)).getText().toString();
            if (rtext.length() > 0) {
                shouldSubmit = true;
                onFromFinishedChanging();
            } else {
                Toast.makeText(this, "Please enter a correct origin point", Toast.LENGTH_LONG).show();
            }
        } else if (toLoc == null) {
            String rtext = ((TextView) findViewById(R.id.destET)).getText().toString();
            if (rtext.length() > 0) {
                shouldSubmit = true;
                onToFinishedChanging();
            } else {
                Toast.makeText(this, "Please enter a correct destination point", Toast.LENGTH_LONG).show();
            }
        } else {
            queryServerInit();
        }
    }

    /**
     * The linear interpolator keeps the rotation at a constant speed instead of easing in and out.
     */
    void startAnimation() {
        ImageView splash = (ImageView)findViewById(R.id.waitingImage);
        Log.v("1", ""+splash.getWidth());

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rot);
        anim.setInterpolator(new LinearInterpolator());

        splash.startAnimation(anim);
    }

    /**
     * endTime is in seconds. For example, now = 1,000,000 s and duration = 1200 s give 1,000,000 +
     * 1200 + 900 = 1,002,100. The user is saved before GlobalData is started as a service.
     */
    void startMonitoring() {
        GlobalData obj = GlobalData.getInstance();
        // trip end: expected duration plus 15 extra minutes
        obj.endTime = System.currentTimeMillis()/1000 + obj.duration + 900L;
        obj.saveUser();

        startService(new Intent(this, GlobalData.class));
    }

    /**
     * Returns -1 when the tag is absent or empty. Non-numeric content makes Integer.parseInt throw
     * NumberFormatException.
     */
    int findTagIntValue(String src, String tagName) {
        String r = findTagValue(src, tagName);
        return r.length() > 0 ? Integer.parseInt(r) : -1;
    }

    /**
     * Uses the first occurrence of the tag. The offset skips the opening tag, whose length is the
     * name plus 2. For example, "<duration>600</duration>" gives "600". A missing opening or
     * closing tag gives "".
     */
    String findTagValue(String src, String tagName) {
        String s="";
        int ind = src.indexOf("<"+tagName+">");
        if (ind >= 0) {
            String r = src.substring(ind + 2 + tagName.length());
            ind = r.indexOf("</"+tagName+">");
            if (ind >= 0)
                s = r.substring(0, ind);
        }
        return s;
    }

    /**
     * Hides the form behind a spinning wait screen while the request runs. Both coordinates, the
     * device id and the URL-encoded city are sent as query parameters.
     */
    void queryServerInit() {

        findViewById(R.id.mainForm).setVisibility(View.GONE);
        findViewById(R.id.waitingLayout).setVisibility(View.VISIBLE);

        startAnimation();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return GlobalData.getSafeUnsavedHTTP(
                       "http://gwp.app.example/query?"+
                        "stLat="+fromLoc.getLatitude()+"&"+
                        "stLon="+fromLoc.getLongitude()+"&"+
                        "eLat="+toLoc.getLatitude()+"&"+
                        "eLon="+toLoc.getLongitude()+"&"+
                        "devid="+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)+"&"+
                        "city="+GlobalData.urlEncode(city)+"&"+
                        "platform=android",
                        "<information_start>", "<information_end>"
                );
            }

            @Override
            protected void onPostExecute(String resp) {
                // The form is restored before the result is checked, so it comes back on both
                // success and failure.
                findViewById(R.id.mainForm).setVisibility(View.VISIBLE);
                findViewById(R.id.waitingLayout).setVisibility(View.GONE);
                findViewById(R.id.waitingImage).setAnimation(null);
                // A null reply is treated as a network failure, and the form stays in place for a
                // retry.
                if (resp == null) {
                    Toast.makeText(MainActivity.this, "Network error. Please retry", Toast.LENGTH_LONG).show();
                } else {
                    // A style rule is prepended so the reply can use the bundled font from the
                    // app's assets.
                    String s = "<style type=\"text/css\"> @font-face { font-family: 'NeoSans'; " +
                            "src: url(\"file:///android_asset/fonts/NeoSans Bold.otf\"); } </style>   "+
                            resp;

                    WebView wv = (WebView)findViewById(R.id.responseWebView);
                    wv.loadDataWithBaseURL(null, s, "text/html", "UTF-8", "");
                    wv.setVisibility(View.VISIBLE);
                    findViewById(R.id.scrollView).setVisibility(View.GONE);

                    GlobalData obj = GlobalData.getInstance();
                    // Parsed from s, which holds the reply after the style prefix, so the tags are
                    // found exactly as in the reply.
                    obj.tripID = findTagIntValue(s, "tripid");
                    obj.duration = findTagIntValue(s, "duration");

                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // monitoringState 0 means the user has not been asked, 1 means monitoring is
                    // allowed, and any other value (-1 for "Never") means nothing happens. "Not
                    // now" leaves the value at 0, so the question comes back after the next reply.
                    switch(settings.getInt("monitoringState", 0)) {
                        case 0: // not asked yet
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Help us improve the accuracy of our price estimates.");
                            builder.setMessage("OpenStreetCab requests permission to access your device's location data during your journeys.");
                            builder.setCancelable(true);
                            builder.setNegativeButton(
                                    "Never",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putInt("monitoringState", -1);
                                            editor.apply();
                                        }
                                    });
                            builder.setPositiveButton(
                                    "Permit",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putInt("monitoringState", 1);
                                            editor.apply();

                                            startMonitoring();
                                        }
                                    });
                            builder.setNeutralButton(
                                    "Not now",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alert11 = builder.create();
                            alert11.show();

                            break;
                        case 1: // allowed
                            startMonitoring();
                            break;
                        default: // not allowed
                            break;
                    }

                }
            }
        }.execute();
    }

}
