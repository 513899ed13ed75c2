/*
 * Robolectric tests of the city choice on the main screen and of the services that follow main's
 * lifecycle. A first start with no saved city opens the chooser for a result, and the city button
 * reopens it later. The helper choose drives the chooser from the intent main started, then hands
 * main its result. assertCity checks what the city themes: the field hints, the subheader, and the
 * submit button's text, background and font.
 */
package be.galvabex.openstreetcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CityTest {

    /** Picks a city in the chooser that main started for request 1717, and hands the result back. */
    static void choose(MainActivity main, int button) {
        // This removes the request from Robolectric's queue. If main opened no chooser, started is
        // null and this line throws.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1717, started.requestCode);
        assertEquals(CityChoiceActivity.class.getName(), started.intent.getComponent().getClassName());
        // The chooser is built from the exact intent main sent, so any extras main put there reach
        // it.
        CityChoiceActivity chooser = Robolectric.buildActivity(CityChoiceActivity.class, started.intent).setup().get();
        chooser.findViewById(button).performClick();
        assertTrue(chooser.isFinishing());
        // The result is always RESULT_CANCELED with null data, so what main shows afterwards
        // cannot come from the result intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    static void assertCity(MainActivity main, String city, String submit, int submitBackground) {
        // Both address fields carry the same hint, "Place in " plus the city name, for example
        // "Place in New York".
        assertEquals("Place in " + city, ((EditText) main.findViewById(R.id.orET)).getHint().toString());
        assertEquals("Place in " + city, ((EditText) main.findViewById(R.id.destET)).getHint().toString());
        assertEquals(city, ((TextView) main.findViewById(R.id.subheader)).getText().toString());
        Button submitBtn = main.findViewById(R.id.submitBtn);
        assertEquals(submit, submitBtn.getText().toString());
        // The background is compared by the drawable resource it was made from. The font is the
        // same asset for both cities.
        assertEquals(submitBackground, shadowOf(submitBtn.getBackground()).getCreatedFromResId());
        assertEquals("fonts/NeoSans Bold.otf", shadowOf(submitBtn.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void firstStartChoosesLondonAndThemesTheScreen() {
        // ANDROID_ID is set before main is built, so the user_id preference checked below can be
        // filled during setup.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "rider-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No city is saved in this test, so setup itself has already opened the chooser.
        choose(main, R.id.lonbtn);

        assertCity(main, "London", "Uber or Black", R.drawable.lon_submit);
        // London gives white field text; the next test shows black for New York.
        assertEquals(0xffFFFFFF, ((EditText) main.findViewById(R.id.orET)).getCurrentTextColor());
        assertEquals("rider-1", PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", null));
    }

    @Test
    public void cityButtonChangesToNewYork() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("cityName", "London").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // When a city is already saved, setup opens no chooser.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertCity(main, "London", "Uber or Black", R.drawable.lon_submit);

        main.findViewById(R.id.cityChoiceBtn).performClick();
        choose(main, R.id.nybtn);

        assertCity(main, "New York", "Uber or Yellow", R.drawable.ny_submit);
        assertEquals(0xFF000000, ((EditText) main.findViewById(R.id.destET)).getCurrentTextColor());
    }

    @Test
    public void promoButtonOpensThePromoPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.promoBtn).performClick();
        // The start without a saved city also queued the chooser. This takes it off the queue, so
        // the next started activity is the promo page.
        shadowOf(main).getNextStartedActivityForResult();

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.promo.example/", view.getDataString());
    }

    @Test
    public void sessionsFollowTheActivityAndTheProviderIsRegistered() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Mint.sessionOpen);
        assertSame(controller.get(), YandexMetrica.resumedActivity);

        controller.pause().stop();
        assertFalse(Mint.sessionOpen);
        assertNull(YandexMetrica.resumedActivity);
        // resolveContentProvider gives null when the manifest registers no provider under this
        // authority.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("be.galvabex.openstreetcab.MetricaContentProvider", 0));
    }
}
