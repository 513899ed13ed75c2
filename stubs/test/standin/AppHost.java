/*
 * Stand-in for the device that hosts the app. `mvn test -Dtest=AppHost [-Dcity="New York"]`
 * brings up the server stand-in, starts the launcher activity of the app's manifest in
 * Robolectric as a device does, picks the city in the chooser when the app opens it, and prints
 * what the screen then shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.galvabex.openstreetcab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void show(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(id + ": " + text.getText() + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(id + ": image " + view.getResources().getResourceEntryName(image));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        new Servers();
        Context app = RuntimeEnvironment.getApplication();
        Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        if (chooser != null) {
            Activity choice = launch(chooser.intent);
            String city = System.getProperty("city", "London");
            for (int id : new int[] {R.id.lonbtn, R.id.nybtn}) {
                if (((TextView) choice.findViewById(id)).getText().toString().equals(city))
                    choice.findViewById(id).performClick();
            }
            // Main always gets RESULT_CANCELED with no data here, while on a device it would get
            // whatever the chooser passed to setResult.
            shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        }
        System.out.println("Screen of " + main.getLocalClassName() + ":");
        show(main.getWindow().getDecorView());
    }
}
