/*
 * Shows a screen where the user picks London or New York; the choice is saved under the "cityName"
 * default preference and the activity then closes. Its lifecycle callbacks open and close Mint
 * sessions and report pause and resume to YandexMetrica.
 */
package be.galvabex.openstreetcab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.splunk.mint.Mint;
import com.yandex.metrica.YandexMetrica;

public class CityChoiceActivity extends Activity {
    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.onPauseActivity(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        com.splunk.mint.Mint.startSession(this);
        try {
            YandexMetrica.onResumeActivity(this);
        } catch (Exception e) {
            // If reporting the resume throws, the library is initialized again with a second key
            // and the activity carries on.
            YandexMetrica.initialize(getApplicationContext(), "YOUR_METRICA_API_KEY_2");
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Mint.closeSession(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Mint starts a session here and again in onResume, and onStop closes it, so each visible
        // period gets its own session.
        com.splunk.mint.Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        YandexMetrica.initialize(getApplicationContext(), "YOUR_METRICA_API_KEY_1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_choice);

        findViewById(R.id.lonbtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithCity("London");

                    }}
        );

        findViewById(R.id.nybtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithCity("New York");

                    }}
        );

    }
    void finishWithCity (String cityName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor _ed = settings.edit();
        _ed.putString("cityName", cityName);
        // apply() queues the write without blocking, so finish() does not wait for the disk.
        _ed.apply();
        finish();
    }
}
