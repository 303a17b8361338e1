package com.android.client;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad/analytics SDK's entry class, which no registry serves. It only logs each
 * call with its arguments; it shows no ad and sends nothing.
 */
public class b {

    private static final String TAG = "AdSdkStandIn";

    public static void a(Context context) {
        Log.i(TAG, "b.a(" + context + ")");
    }

    public static void a(String appId, String appKey, String channelId, int materialId) {
        Log.i(TAG, "b.a(" + appId + ", " + appKey + ", " + channelId + ", " + materialId + ")");
    }
}
