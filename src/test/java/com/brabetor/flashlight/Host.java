/*
 * Sets up a fresh device state for each test, then lets the test drive time and intents by hand.
 * The constructor resets the service's static camera fields, registers a single camera with a
 * flash whose torch is off, and subscribes the new instance to the default EventBus in place of
 * the previous one. camera() sets the CAMERA grant. Intents passed to startService or
 * startActivity wait in the shadow application's queues until send, run, launch or nextActivity
 * drain them. torchOn and sdkCalls read the results back from the shadow CameraManager and the
 * log.
 */
package com.brabetor.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.brabetor.flashlight.event.LightStateEvent;
import com.brabetor.flashlight.flashlightservice.FlashlightService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part for the app under Robolectric: owns a camera with a flash unit, grants or
 * denies CAMERA, delivers each intent passed to startService to one FlashlightService instance,
 * and builds the activity that the app started. It records the LightStateEvents posted.
 */
public final class Host {

    /**
     * The only camera registered, so every torch query and every setTorchMode in this class uses
     * this id.
     */
    static final String CAMERA_ID = "0";
    /**
     * The last Host built. The next constructor uses it to unregister this one from the
     * process-wide default EventBus, so an earlier test's host stops collecting events.
     */
    private static Host current;

    final Application app = RuntimeEnvironment.getApplication();
    final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    /**
     * The state of each LightStateEvent posted since this Host subscribed, in posting order; tests
     * compare it to lists such as [1, 0].
     */
    final List<Integer> events = new ArrayList<>();
    /**
     * Null until the first service intent is delivered. Tests set it back to null to check whether
     * a later step starts the service again.
     */
    FlashlightService service;

    Host() {
        // Unregistering comes first, so at most one Host receives events at any time.
        if (current != null) {
            EventBus.getDefault().unregister(current);
        }
        current = this;
        EventBus.getDefault().register(this);
        // Frames come with the clock, as on a device, so a looping animation cannot run it on.
        ShadowChoreographer.setPaused(true);
        // The service keeps its camera in static fields, which outlive one test's application.
        FlashlightService.mCameraManager = null;
        FlashlightService.mCameraId = null;
        FlashlightService.lightOn = false;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marks the camera as having a flash unit.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics);
        try {
            // Puts the torch in a known off state, so torchOn reads false until a command turns it
            // on.
            cameraManager.setTorchMode(CAMERA_ID, false);
        } catch (CameraAccessException e) {
            // Turns the checked exception into an unchecked one, so field initialisers can call
            // the constructor.
            throw new IllegalStateException(e);
        }
    }

    /**
     * EventBus calls this for each LightStateEvent posted while this instance is registered.
     */
    @Subscribe
    public void onLightState(LightStateEvent event) {
        events.add(event.state);
    }

    /**
     * Returns this, so a test can chain it onto the constructor in a field initialiser.
     */
    Host camera(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        return this;
    }

    /** A command for the service, to be given its extras. */
    Intent command() {
        return new Intent(app, FlashlightService.class);
    }

    /** Sends the service a command, as the app's screens and notification do, and delivers it. */
    void send(Intent command) {
        app.startService(command);
        deliverServiceIntents();
    }

    /** Delivers the intents passed to startService so far, in order, to the one service. */
    void deliverServiceIntents() {
        Intent intent;
        // Each call takes one intent off the queue. An intent the service starts during
        // onStartCommand joins the queue and is handled in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // setupService creates the service and runs onCreate once. Later intents go to the
                // same instance, as they would to a running service.
                service = Robolectric.setupService(FlashlightService.class);
            }
            service.onStartCommand(intent, 0, 0);
        }
    }

    /** Lets the clock run in steps of 10 ms, delivering service intents as they are sent. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            // The last step is shortened so the total is exact. For example, run(25) idles for 10,
            // 10 and then 5 ms. Intents are delivered after every step, so the service answers a
            // timed command within 10 ms of clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - t)));
            deliverServiceIntents();
        }
    }

    <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // One frame, in which the screen is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        // Delivers the commands the activity sent while it was created, so the service state is
        // settled once launch returns.
        deliverServiceIntents();
        return controller;
    }

    /**
     * Builds the next activity of the app's that was started, or returns null when none was. The
     * system's own, such as its permission request, is passed over.
     */
    Activity nextActivity() throws ClassNotFoundException {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                return null;
            }
        } while (intent.getComponent() == null);
        // Loads the named class and builds it through launch, so the returned activity is already
        // resumed and laid out.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }

    /** The calls that reached the ad/analytics SDK, as its stand-in logs them. */
    static List<String> sdkCalls() {
        List<String> calls = new ArrayList<>();
        // Log lines come back in the order they were written, so tests can check containment or
        // compare a sublist.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdkStandIn")) {
            calls.add(item.msg);
        }
        return calls;
    }

    boolean torchOn() throws Exception {
        // Reports the mode set by the last setTorchMode for CAMERA_ID.
        return shadowOf(cameraManager).getTorchMode(CAMERA_ID);
    }
}
