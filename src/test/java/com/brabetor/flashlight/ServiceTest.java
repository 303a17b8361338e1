/*
 * Checks how FlashlightService responds to the intents alone, with no screens involved: on and off
 * commands, blink modes, the SOS pattern and notification toggles. holds() turns the torch state,
 * sampled every 100 ms of clock time, into a list of durations, so each mode's timing is asserted
 * as numbers.
 */
package com.brabetor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private final Host host = new Host().camera(true);

    /** The next holds of the torch, in ms, starting with the off that follows the first on. */
    private List<Long> holds(int count) throws Exception {
        // Runs any work the last command posted, so the first sample already sees it.
        shadowOf(Looper.getMainLooper()).idle();
        boolean state = host.torchOn();
        List<Long> holds = new ArrayList<>();
        long held = 0;
        // Samples every 100 ms, so each hold is a multiple of 100. For example, an on that turns
        // off at the third sample is recorded as 300.
        while (holds.size() < count) {
            host.run(100);
            held += 100;
            if (host.torchOn() != state) {
                holds.add(held);
                held = 0;
                state = !state;
            }
        }
        return holds;
    }

    @Test
    public void commandsTurnTorchOnAndOffAndNoExtrasChangesNothing() throws Exception {
        host.send(host.command().putExtra("lightIsOn", 1));
        assertTrue(host.torchOn());
        host.send(host.command());
        assertTrue(host.torchOn());
        // Mode 6 holds the light steady.
        host.send(host.command().putExtra("lightIsOn", 1).putExtra("sos_state", 6));
        host.run(2000);
        assertTrue(host.torchOn());
        host.send(host.command().putExtra("lightIsOn", 0));
        assertFalse(host.torchOn());
        host.send(host.command());
        host.run(2000);
        assertFalse(host.torchOn());
        // Plain light commands post no LightStateEvent, unlike notification commands.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void blinkModesHoldOnAndOffForTheirInterval() throws Exception {
        // Each row is {sos_state, expected hold in ms}.
        long[][] modes = {{0, 1000}, {1, 600}, {2, 300}};
        for (long[] mode : modes) {
            host.send(host.command().putExtra("lightIsOn", 1).putExtra("sos_state", (int) mode[0]));
            long d = mode[1];
            assertEquals("mode " + mode[0], Arrays.asList(d, d, d, d), holds(4));
        }
    }

    @Test
    public void sosRunsTheEighteenStepPatternAndOffStopsIt() throws Exception {
        host.send(host.command().putExtra("lightIsOn", 1).putExtra("sos_state", 5));
        // The first 300 ms on is not counted. The first 17 holds finish the 18-step cycle with its
        // 2100 ms pause, and the last two are the cycle's first two steps again.
        assertEquals(Arrays.asList(300L, 300L, 300L, 300L, 900L, 900L, 300L, 900L, 300L, 900L, 900L,
                300L, 300L, 300L, 300L, 300L, 2100L, 300L, 300L), holds(19));
        host.send(host.command().putExtra("lightIsOn", 0));
        assertFalse(host.torchOn());
        host.run(5000);
        assertFalse(host.torchOn());
    }

    @Test
    public void notificationTogglesAgainstSavedStateAndPostsIt() throws Exception {
        host.send(host.command().putExtra("lightIsOn", 1));
        // The notification command inverts the saved state. After the on command it turns the
        // light off.
        host.send(host.command().putExtra("isNotifi", true));
        assertFalse(host.torchOn());
        // Writes the saved state directly, with the torch already off, to show that the toggle
        // follows the preference and not the torch.
        host.app.getSharedPreferences("call_sos_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("lightIsOn", false).commit();
        host.send(host.command().putExtra("isNotifi", true));
        assertTrue(host.torchOn());
        assertEquals(Arrays.asList(0, 1), host.events);
    }
}
