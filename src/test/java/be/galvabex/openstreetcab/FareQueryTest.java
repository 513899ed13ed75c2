/*
 * Robolectric tests of the fare query, from entering the two points to the answer page and the
 * monitoring consent dialog. Before each test the GlobalData singleton is cleared and AsyncTask
 * work runs inline. Local servers answer the app's URLs, two geocoder places are registered, and
 * London is saved as the city. The type helper sets a field, fires its editor action and idles the
 * main looper, so posted results land before the checks. query chains both points and a submit.
 * The answer page's links are tested through the WebViewClient the page carries, and answerConsent
 * answers the dialog a query opens.
 */
package be.galvabex.openstreetcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;
import standin.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
public class FareQueryTest {
    Servers servers;
    SharedPreferences settings;
    MainActivity main;

    @Before
    public void start() throws Exception {
        // Clearing the singleton keeps an earlier test's trip id and duration out of this one.
        GlobalData.instance = null;
        // An AsyncTask's background work then runs at once on the thread that executes it. One
        // main-looper idle is then enough to deliver its result.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        servers = new Servers();
        // The keys have the city after a comma, while the typed text has no city. A match
        // therefore shows that the app adds the city itself.
        ShadowGeocoder.addPlace("Baker Street, London", "221B Baker Street, London", 51.5237, -0.1585);
        ShadowGeocoder.addPlace("Waterloo", "Waterloo Station, London", 51.5031, -0.1132);
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A saved city means setup opens no chooser, so the main form is ready when the test
        // starts.
        settings.edit().putString("cityName", "London").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        servers.stop();
    }

    void type(int field, String text, int action) {
        EditText editText = main.findViewById(field);
        editText.setText(text);
        editText.onEditorAction(action);
        // This runs whatever the editor action posted to the main thread, so its results are in
        // place before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Both points by address, then the submit button: leaves the answer page shown. */
    void query() {
        type(R.id.orET, "Baker Street", EditorInfo.IME_ACTION_SEARCH);
        type(R.id.destET, "Waterloo", EditorInfo.IME_ACTION_SEARCH);
        main.findViewById(R.id.submitBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void originIsGeocodedWithTheCityAdded() {
        type(R.id.orET, "Baker Street", EditorInfo.IME_ACTION_SEARCH);

        // The field is rewritten with the geocoder's full address line plus one trailing space,
        // and fromLoc holds that place's coordinates.
        assertEquals("221B Baker Street, London ", ((EditText) main.findViewById(R.id.orET)).getText().toString());
        assertEquals(51.5237, main.fromLoc.getLatitude(), 1e-6);
        assertEquals(-0.1585, main.fromLoc.getLongitude(), 1e-6);
    }

    @Test
    public void unknownAddressesGiveTheirToasts() {
        type(R.id.orET, "Nowhere Lane", EditorInfo.IME_ACTION_SEARCH);
        // An unknown place leaves the point null, and the origin and destination fields each have
        // their own toast.
        assertNull(main.fromLoc);
        assertEquals("Can't find origin address, please check it", ShadowToast.getTextOfLatestToast());

        type(R.id.destET, "Nowhere Lane", EditorInfo.IME_ACTION_SEARCH);
        assertNull(main.toLoc);
        assertEquals("Can't find destination address, please check it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destinationDoneSubmitsTheQuery() {
        type(R.id.orET, "Baker Street", EditorInfo.IME_ACTION_SEARCH);
        // DONE on the destination also submits the query. The answer page appears without any
        // click on the submit button.
        type(R.id.destET, "Waterloo", EditorInfo.IME_ACTION_DONE);

        assertEquals(51.5031, main.toLoc.getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, main.findViewById(R.id.responseWebView).getVisibility());
    }

    @Test
    public void gpsFixFillsTheOriginOnTheGpsButton() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5236);
        fix.setLongitude(-0.1584);
        fix.setTime(System.currentTimeMillis());
        // The fix is only recorded here; the origin field stays empty until the GPS button is
        // pressed.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) main.findViewById(R.id.orET)).getText().toString());

        main.findViewById(R.id.geoBtn).performClick();
        // No idle follows the click, so the field is filled synchronously. fromLoc takes the fix's
        // own latitude, 51.5236, not the registered place's 51.5237.
        assertEquals("221B Baker Street, London ", ((EditText) main.findViewById(R.id.orET)).getText().toString());
        assertEquals(51.5236, main.fromLoc.getLatitude(), 1e-6);
    }

    @Test
    public void submitNeedsBothPoints() {
        main.findViewById(R.id.submitBtn).performClick();
        // The origin is checked before the destination. A failed submit keeps the main form
        // visible.
        assertEquals("Please enter a correct origin point", ShadowToast.getTextOfLatestToast());

        type(R.id.orET, "Baker Street", EditorInfo.IME_ACTION_SEARCH);
        main.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please enter a correct destination point", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainForm).getVisibility());
    }

    @Test
    public void queryShowsWaitingThenTheAnswerPage() {
        type(R.id.orET, "Baker Street", EditorInfo.IME_ACTION_SEARCH);
        type(R.id.destET, "Waterloo", EditorInfo.IME_ACTION_SEARCH);
        main.findViewById(R.id.submitBtn).performClick();
        // Before the looper is idled, the form is already hidden and the waiting layout shows an
        // animated image.
        assertEquals(View.GONE, main.findViewById(R.id.mainForm).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.waitingLayout).getVisibility());
        assertNotNull(main.findViewById(R.id.waitingImage).getAnimation());

        shadowOf(Looper.getMainLooper()).idle();
        WebView page = main.findViewById(R.id.responseWebView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scrollView).getVisibility());
        // The page body arrives through loadDataWithBaseURL and names the cab of the saved city.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Black cab"));
        // Each Servers instance counts trips from zero, so the first query of a test gets trip id
        // 1.
        assertEquals(1, GlobalData.getInstance().tripID);
        // At the London speed of 20 km/h, the two points about 3.9 km apart take about 698 s.
        assertTrue(GlobalData.getInstance().duration > 300);
    }

    @Test
    public void submitFromTheFieldGeocodesPendingTextFirst() {
        EditText origin = main.findViewById(R.id.orET);
        origin.requestFocus();
        origin.setText("Baker Street");
        ((EditText) main.findViewById(R.id.destET)).setText("Waterloo");
        main.findViewById(R.id.submitBtn).performClick();
        // Neither field had an editor action before the submit. Focus moves to the header, and
        // after the idle both texts are geocoded and the answer is shown.
        assertTrue(main.findViewById(R.id.header).isFocused());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.5237, main.fromLoc.getLatitude(), 1e-6);
        assertEquals(51.5031, main.toLoc.getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, main.findViewById(R.id.responseWebView).getVisibility());
    }

    @Test
    public void noServerGivesNetworkError() {
        // Stopping the servers before the query means the fare request cannot connect. The form's
        // scroll view stays on screen with the error toast.
        servers.stop();
        query();

        assertEquals("Network error. Please retry", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void answerPageLinksAndBackKey() {
        query();
        WebView page = main.findViewById(R.id.responseWebView);
        // Each handled link makes shouldOverrideUrlLoading return true, so the page itself does
        // not load it.
        WebViewClient client = shadowOf(page).getWebViewClient();

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        // With an app resolving this VIEW intent, the started intent is bound to that app's
        // package. The share link's last path segment becomes the text parameter.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=Cheap&url=http://app.example")), twitter);
        assertTrue(client.shouldOverrideUrlLoading(page, "http://app.example/twshare/Cheap"));
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals("https://twitter.com/intent/tweet?text=Cheap&url=http://app.example", tweet.getDataString());
        assertEquals("com.twitter.android", tweet.getPackage());

        assertTrue(client.shouldOverrideUrlLoading(page, "http://app.example/sfeedback"));
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does. The mail
        // intent has a single recipient.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // no mail app: the web form opens instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent form = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/#ajaxform"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(form, twitter);
        assertTrue(client.shouldOverrideUrlLoading(page, "http://app.example/sfeedback"));
        assertEquals(form.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());

        // The back link hides the page and shows the scroll view again. The back key below does
        // the same.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://app.example/backbtn"));
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView).getVisibility());

        query();
        main.onBackPressed();
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView).getVisibility());
    }

    /** A query, then this button of the consent dialog that its answer opens. */
    AlertDialog answerConsent(int button) {
        query();
        // The newest dialog is the one the answer opened. Its button handler runs on the click,
        // and the idle delivers anything that handler posted.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        consent.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return consent;
    }

    @Test
    public void consentPermitStartsMonitoringAndIsNotAskedAgain() {
        AlertDialog consent = answerConsent(AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, settings.getInt("monitoringState", 0));
        assertEquals(GlobalData.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // end_time is in seconds: now plus the duration plus 900. For example, 698 s of driving
        // puts it 1598 s ahead. The 5 s of slack covers the test's own run time.
        long expectedEnd = System.currentTimeMillis() / 1000 + GlobalData.getInstance().duration + 900;
        assertEquals(expectedEnd, settings.getLong("end_time", 0), 5);
        assertEquals(1, settings.getInt("trip_id", -1));

        query();
        // The second query opens no new dialog, because the newest dialog is still the first one,
        // yet it starts the service again.
        assertSame(consent, ShadowAlertDialog.getLatestDialog());
        assertNotNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void consentNeverStartsNothing() {
        answerConsent(AlertDialog.BUTTON_NEGATIVE);

        // Refusing stores -1, and no service is started.
        assertEquals(-1, settings.getInt("monitoringState", 0));
        assertNull(shadowOf(main).getNextStartedService());
    }
}
