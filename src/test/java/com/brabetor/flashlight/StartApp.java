/*
 * Runs the normal start-up path once and prints what it reaches rather than asserting it: the
 * splash, then the main screen after 3000 ms, the switch image, the torch state and the logged SDK
 * calls. It uses the same Host helpers as the tests and relies on the splash's timing shown in
 * SplashTest.
 */
package com.brabetor.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.mr.general.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches the splash screen as a user would, on a device with a
 * flash unit and CAMERA granted, lets the splash run out and prints what the user then sees.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host().camera(true);
        // Drains the queue before launch, as SplashTest does.
        host.deliverServiceIntents();
        Activity splash = host.launch(MrGeneralLoadingActivity.class, new Intent(host.app, MrGeneralLoadingActivity.class)).get();
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        // 3000 ms is when the splash starts the main screen.
        host.run(3000);
        Activity main = host.nextActivity();
        // Gives the main screen another second for its timed work, including the banner at 300 ms.
        host.run(1000);
        System.out.println("Screen: " + main.getClass().getSimpleName() + (splash.isFinishing() ? " (splash finished)" : ""));
        ImageView button = main.findViewById(R.id.main_switch);
        int image = shadowOf(button.getDrawable()).getCreatedFromResId();
        System.out.println("Switch image: " + main.getResources().getResourceEntryName(image));
        System.out.println("Torch (CameraManager): " + (host.torchOn() ? "on" : "off"));
        // Every SDK call logged so far, in order, from the splash's first call onwards.
        for (String call : Host.sdkCalls()) {
            System.out.println("Ad SDK stand-in: " + call);
        }
    }
}
