/*
 * Initializes the app: calls b.a with the application context, printing and swallowing any
 * NullPointerException it throws, then starts FlashlightService.
 */
package com.brabetor.flashlight;

import android.app.Application;
import android.content.Intent;

import com.android.client.b;
import com.brabetor.flashlight.flashlightservice.FlashlightService;

public class MyApp extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        try {
            b.a(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, FlashlightService.class);
        startService(intent);
    }
}
