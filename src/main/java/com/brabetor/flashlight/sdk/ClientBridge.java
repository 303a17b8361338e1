package com.brabetor.flashlight.sdk;

import com.android.client.b;

public class ClientBridge {
    /**
     * Forwards all four arguments unchanged and in the same order.
     */
    public static void configure(String appId, String appKey, String channelId, int materialId) {
        b.a(appId, appKey, channelId, materialId);

    }

    /**
     * Tracks an event; forwards all four arguments unchanged and in the same order.
     */
    public static void trackEvent(String category, String action, String label, int value) {
        b.a(category, action, label, value);
    }
}
