/*
 * Checks the splash screen's timeline against the clock. The torch turns on between 700 and 800
 * ms, and the main screen starts between 2900 and 3000 ms. The permission paths are exercised
 * through onRequestPermissionsResult. Each test sets the CAMERA grant itself and launches the
 * splash through launch(). Then host.nextActivity shows whether and when the main screen was
 * started, and host.service shows whether the service received a command.
 */
package com.brabetor.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mr.general.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The grant is left out here, because each test sets it first.
     */
    private final Host host = new Host();

    private MrGeneralLoadingActivity launch() {
        // Drains any service intents already queued, so the splash starts from an empty queue.
        host.deliverServiceIntents();
        return host.launch(MrGeneralLoadingActivity.class, new Intent(host.app, MrGeneralLoadingActivity.class)).get();
    }

    @Test
    public void withPermissionTurnsSavedLightOnThenOpensMainScreen() throws Exception {
        host.camera(true);
        MrGeneralLoadingActivity splash = launch();
        // The first SDK call is the one that takes the application context.
        assertEquals("b.a(" + host.app + ")", Host.sdkCalls().get(0));
        assertNotNull(host.service);
        host.run(700);
        assertFalse(host.torchOn());
        host.run(100);
        assertTrue(host.torchOn());
        // That is 2900 ms in total, and the main screen is not started yet.
        host.run(2100);
        assertNull(host.nextActivity());
        host.run(100);
        assertTrue(host.nextActivity() instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutPermissionRequestsCameraThenOpensMainScreenEitherWay() throws Exception {
        host.camera(false);
        MrGeneralLoadingActivity splash = launch();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Cleared so that the next assertion proves the grant itself started the service.
        host.service = null;

        host.camera(true);
        // Request code 1 with a granted CAMERA result.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliverServiceIntents();
        assertNotNull(host.service);
        // The main screen starts between 200 and 300 ms after the grant.
        host.run(200);
        assertNull(host.nextActivity());
        host.run(100);
        assertTrue(host.nextActivity() instanceof MainActivity);

        MrGeneralLoadingActivity denied = launch();
        host.service = null;
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run(300);
        // A denial sends no command to the service, yet the main screen still opens by 300 ms.
        assertNull(host.service);
        assertTrue(host.nextActivity() instanceof MainActivity);
    }

    @Test
    public void cancelledPermissionRequestOpensNothing() throws Exception {
        host.camera(false);
        MrGeneralLoadingActivity splash = launch();
        // Empty arrays stand for a cancelled request. Nothing is started, and the splash stays
        // open.
        splash.onRequestPermissionsResult(1, new String[0], new int[0]);
        host.run(3000);
        assertNull(host.nextActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void skipOpensMainScreenOnce() throws Exception {
        host.camera(true);
        MrGeneralLoadingActivity splash = launch();
        splash.findViewById(R.id.tv_skip).performClick();
        assertTrue(host.nextActivity() instanceof MainActivity);
        assertTrue(splash.isFinishing());
        // Skipping before 800 ms cancels the timed steps: no second main screen starts, and the
        // torch never turns on.
        host.run(3000);
        assertNull(host.nextActivity());
        assertFalse(host.torchOn());
    }

    @Test
    public void backCancelsPendingStepsAndTurnsTorchOff() throws Exception {
        host.camera(true);
        MrGeneralLoadingActivity splash = launch();
        host.run(1000);
        assertTrue(host.torchOn());
        // Back at 1000 ms, after the torch came on, cancels the main-screen step and turns the
        // torch off.
        splash.onBackPressed();
        host.run(3000);
        assertFalse(host.torchOn());
        assertNull(host.nextActivity());
        assertTrue(splash.isFinishing());
    }
}
