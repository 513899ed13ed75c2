/*
 * Stand-in for the Splunk Mint crash-report SDK, which no registry here serves.
 * It reports nothing: it only keeps whether the app has a session open.
 */
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static boolean sessionOpen;

    public static void initAndStartSession(Context context, String apiKey) {
        startSession(context);
    }

    public static void startSession(Context context) {
        sessionOpen = true;
    }

    public static void closeSession(Context context) {
        sessionOpen = false;
    }
}
