/*
 * Stand-in for the Yandex AppMetrica analytics SDK (the registry serves only versions without
 * initialize(Context, String)). It sends nothing: it only keeps the resumed activity.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

public class YandexMetrica {
    public static Activity resumedActivity;

    public static void initialize(Context context, String key) {
    }

    public static void onResumeActivity(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPauseActivity(Activity activity) {
        resumedActivity = null;
    }
}
