package com.android.client;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad/analytics SDK's ad calls, which no registry serves. It only logs each call
 * with its arguments; it shows no ad and opens no store.
 */
public class AdSdk {

    private static final String TAG = "AdSdkStandIn";

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate(" + activity + ")");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume(" + activity + ")");
    }

    public static void onPause() {
        Log.i(TAG, "onPause()");
    }

    public static void onStart() {
        Log.i(TAG, "onStart()");
    }

    public static void onStop() {
        Log.i(TAG, "onStop()");
    }

    public static void showBanner(String tag, int position) {
        Log.i(TAG, "showBanner(" + tag + ", " + position + ")");
    }

    public static void showInterstitial(String tag) {
        Log.i(TAG, "showInterstitial(" + tag + ")");
    }

    public static void closeBanner(String tag) {
        Log.i(TAG, "closeBanner(" + tag + ")");
    }

    public static void rate() {
        Log.i(TAG, "rate()");
    }
}
