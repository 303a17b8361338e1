/*
 * Checks the main screen through its views, the torch, dialogs and the SDK log, with CAMERA
 * granted and one Host per test. open() sends the saved light-on command first and then launches
 * the screen, as the splash does. Time moves only through host.run, so delays such as the 300 ms
 * banner, the gift sequence and the nine-second rating prompt are tested to the nearest 10–100 ms.
 * Slider helpers express positions as slot widths, one fifth of main_sos_lin, and read the
 * button's left margin as the result.
 */
package com.brabetor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.brabetor.flashlight.sdk.ClientBridge;
import com.mr.general.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Entries at the same index belong to the same slot. highlighted() walks both arrays together,
     * and slot 3 is the one that turns the light off.
     */
    private static final int[] LABELS = {R.id.sos_tv2, R.id.sos_tv3, R.id.sos_tvsos, R.id.sos_tv0, R.id.sos_tv1};
    private static final int[] LINES = {R.id.sos_v2, R.id.sos_v3, R.id.sos_vsos, R.id.sos_v0, R.id.sos_v1};

    /**
     * JUnit builds a new test instance for each test method, so every test gets a new Host with
     * CAMERA granted.
     */
    private final Host host = new Host().camera(true);
    /**
     * Mode 0 is MODE_PRIVATE. This is the same file the service reads the saved light state from
     * in ServiceTest.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("call_sos_setting", 0);

    /** Opens the main screen as the splash leaves it: the saved light state sent, the torch on. */
    private ActivityController<MainActivity> open(Intent intent) {
        // With the torch already on, the screen opens showing the "on" image.
        host.send(host.command().putExtra("lightIsOn", 1));
        return host.launch(MainActivity.class, intent);
    }

    private MainActivity open() {
        return open(new Intent(host.app, MainActivity.class)).get();
    }

    /**
     * Waits until Lottie has loaded the animation on its thread. The clock runs on meanwhile, 10 ms
     * a wait, as the result comes to the main thread after the next frame.
     */
    private void awaitComposition(LottieAnimationView view) throws InterruptedException {
        // Waits at most 250 times, about 5 s of real time and 2.5 s of clock time. If nothing
        // loads it returns quietly, and the caller's assertions fail instead.
        for (int i = 0; i < 250 && view.getComposition() == null; i++) {
            // The real sleep gives Lottie's loader thread time to work, since the paused main
            // looper does not advance on its own.
            Thread.sleep(20);
            host.run(10);
        }
    }

    private static String image(MainActivity main) {
        ImageView view = main.findViewById(R.id.main_switch);
        // Maps the drawable's source resource id to its entry name, such as "on" or "off".
        return main.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static View button(MainActivity main) {
        return main.findViewById(R.id.main_sos);
    }

    private static int leftMargin(MainActivity main) {
        return ((RelativeLayout.LayoutParams) button(main).getLayoutParams()).leftMargin;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // X is relative to the view, and y and the meta state are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 0, 0));
    }

    /** Drags the slider's button so that its left edge would come to left, and lets go there. */
    private void drag(MainActivity main, int left, boolean release) {
        View button = button(main);
        touch(button, MotionEvent.ACTION_DOWN, 0);
        // The button's touch coordinates are relative to it, so a move by (left minus current
        // left) aims its left edge at left. For example, a button at 40 dragged to 10 moves by
        // -30.
        touch(button, MotionEvent.ACTION_MOVE, left - button.getLeft());
        // Without a release the button stays where it was dragged and does not snap, which lets
        // the clamping test read the raw clamped margin.
        if (release) {
            touch(button, MotionEvent.ACTION_UP, left - button.getLeft());
        }
        // Runs the tasks posted by the touch handling that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The slot whose label and line are highlighted, or -1 when none is. */
    private static int highlighted(MainActivity main) {
        int found = -1;
        for (int slot = 0; slot < 5; slot++) {
            TextView label = main.findViewById(LABELS[slot]);
            View line = main.findViewById(LINES[slot]);
            boolean on = label.getCurrentTextColor() == ContextCompat.getColor(main, R.color.A1);
            // Highlighting requires both the A1 label colour and the sos_line2 background, so a
            // label and line that disagree fail here.
            assertEquals(on, shadowOf(line.getBackground()).getCreatedFromResId() == R.drawable.sos_line2);
            if (on) {
                found = slot;
            }
        }
        return found;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed. It counts only while it is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void switchTogglesTorchAndTurningOffResetsSlider() throws Exception {
        MainActivity main = open();
        assertEquals("on", image(main));
        // Moves the slider to slot 0 before switching off, so the later snap to slot 3 is a real
        // move.
        drag(main, 0, true);
        main.findViewById(R.id.main_switch).performClick();
        host.run(1000);
        assertEquals("off", image(main));
        assertFalse(host.torchOn());
        int segment = main.findViewById(R.id.main_sos_lin).getWidth() / 5;
        // Turning the light off centres the button on slot 3. For example, a width of 500 gives
        // segment 100, and with a 40-wide button the margin is 300 + 30 = 330.
        assertEquals(3 * segment + (segment - button(main).getWidth()) / 2, leftMargin(main));
        assertEquals(3, highlighted(main));
        main.findViewById(R.id.main_switch).performClick();
        // The click queues a service command, and this delivers it.
        host.deliverServiceIntents();
        assertEquals("on", image(main));
        assertTrue(host.torchOn());
    }

    @Test
    public void sliderSlotBlinksItsModeAndHighlightsIt() throws Exception {
        MainActivity main = open();
        int segment = main.findViewById(R.id.main_sos_lin).getWidth() / 5;
        // Ten pixels past slot 1's left edge is still inside slot 1, and the release snaps the
        // button to that slot's centre.
        drag(main, segment + 10, true);
        host.deliverServiceIntents();
        assertEquals(1, highlighted(main));
        // Sampled halfway through each hold: off first, then on, every 300 ms.
        host.run(150);
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            states.add(host.torchOn());
            host.run(300);
        }
        assertEquals(Arrays.asList(false, true, false, true), states);
    }

    @Test
    public void sliderClampsAtBothEndsAndSnapsToSlotCentres() {
        MainActivity main = open();
        int width = main.findViewById(R.id.main_sos_lin).getWidth();
        int segment = width / 5;
        // Centring offset inside a slot: for example, (100 - 40) / 2 = 30.
        int centring = (segment - button(main).getWidth()) / 2;
        drag(main, -100, false);
        assertEquals(0, leftMargin(main));
        // Past the right end, the button stops with its right edge on the track's end.
        drag(main, width + 100, false);
        assertEquals(width - button(main).getWidth(), leftMargin(main));
        for (int slot = 0; slot < 5; slot++) {
            drag(main, slot * segment + 10, true);
            assertEquals(slot, highlighted(main));
            assertEquals(slot * segment + centring, leftMargin(main));
            // Slot 3 is the off slot, so only there does the switch image read "off".
            assertEquals(slot == 3 ? "off" : "on", image(main));
        }
    }

    @Test
    public void openAppIntentTurnsTorchOnAndAnyOtherTurnsItOff() throws Exception {
        // Queued without delivery. launch delivers it together with whatever the activity sends as
        // it opens, in order, so the isOpenApp effect comes after this off command.
        host.app.startService(host.command().putExtra("lightIsOn", 0));
        ActivityController<MainActivity> controller = host.launch(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("isOpenApp", true));
        assertTrue(host.torchOn());
        assertEquals("on", image(controller.get()));
        // Turned off by the user, the light stays off when the screen comes back.
        controller.get().findViewById(R.id.main_switch).performClick();
        host.deliverServiceIntents();
        controller.pause().resume();
        host.deliverServiceIntents();
        assertFalse(host.torchOn());
        assertEquals("off", image(controller.get()));
        controller.get().findViewById(R.id.main_switch).performClick();
        host.deliverServiceIntents();
        assertTrue(host.torchOn());
        // A new intent without isOpenApp turns the light off even though the user had turned it
        // on.
        controller.newIntent(new Intent(host.app, MainActivity.class));
        host.deliverServiceIntents();
        assertFalse(host.torchOn());
        assertEquals("off", image(controller.get()));
        // Only two LightStateEvents were posted over the whole sequence: state 1 first, then 0.
        assertEquals(Arrays.asList(1, 0), host.events);
    }

    @Test
    public void resumeShowsServiceState() throws Exception {
        ActivityController<MainActivity> controller = open(new Intent(host.app, MainActivity.class));
        controller.pause();
        // While the screen is paused, a notification command turns the light off. On resume the
        // screen must read the service's state and not keep its own.
        host.send(host.command().putExtra("isNotifi", true));
        controller.resume();
        assertEquals("off", image(controller.get()));
        controller.get().findViewById(R.id.main_switch).performClick();
        host.deliverServiceIntents();
        assertTrue(host.torchOn());
    }

    @Test
    public void giftShowsOverlayThenInterstitial() throws Exception {
        MainActivity main = open();
        View overlay = main.findViewById(R.id.gift_full);
        LottieAnimationView animation = main.findViewById(R.id.main_lottie_full);
        // Taken before the click, so the timings below count from the tap itself.
        long tapped = SystemClock.uptimeMillis();
        main.findViewById(R.id.gift_ad).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        awaitComposition(animation);
        assertTrue(animation.isAnimating());
        // Subtracts the clock time that awaitComposition already used, so this runs until 3900 ms
        // after the tap. The interstitial follows by 4000 ms, and the overlay hides between 4400
        // and 4500 ms.
        host.run(tapped + 3900 - SystemClock.uptimeMillis());
        assertFalse(Host.sdkCalls().contains("showInterstitial(gift)"));
        host.run(100);
        assertTrue(Host.sdkCalls().contains("showInterstitial(gift)"));
        host.run(400);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        host.run(100);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(animation.isAnimating());
    }

    @Test
    public void backDuringGiftHidesItAndCancelsInterstitial() {
        MainActivity main = open();
        main.findViewById(R.id.gift_ad).performClick();
        // Back while the gift overlay is open only closes it. No exit question appears, and the
        // pending interstitial never shows.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.gift_full).getVisibility());
        host.run(5000);
        assertFalse(Host.sdkCalls().contains("showInterstitial(gift)"));
        assertEquals(null, shownDialog());
    }

    @Test
    public void bannerShowsAfterOpeningAndClosesWithScreen() {
        // Launched without a prior light command, since only the SDK calls matter here.
        ActivityController<MainActivity> controller = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        MainActivity main = controller.get();
        host.run(200);
        // The banner is requested between 200 and 300 ms after launch.
        assertFalse(Host.sdkCalls().contains("showBanner(banner, 4)"));
        host.run(100);
        assertTrue(Host.sdkCalls().contains("showBanner(banner, 4)"));
        controller.pause().stop().destroy();
        List<String> calls = Host.sdkCalls();
        // The sublist starts at this activity's onCreate, so anything logged earlier is ignored.
        // closeBanner comes only on destroy, after onStop.
        assertEquals(Arrays.asList("onCreate(" + main + ")", "onStart()", "onResume(" + main + ")",
                "showBanner(banner, 4)", "onPause()", "onStop()", "closeBanner(banner)"),
                calls.subList(calls.indexOf("onCreate(" + main + ")"), calls.size()));
    }

    @Test
    public void ratingPromptShowsNineSecondsAfterSecondOpening() {
        // A count of 1 means one earlier opening, which falls inside the prompt's window.
        prefs.edit().putInt("isComment", 1).commit();
        open();
        // Nothing at 8900 ms, and a dialog by 9500 ms.
        host.run(8900);
        assertEquals(null, shownDialog());
        host.run(600);
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        // The good answer records the answer and calls rate().
        dialog.findViewById(R.id.security_good_tit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("isHasComment", false));
        assertTrue(Host.sdkCalls().contains("rate()"));
    }

    @Test
    public void ratingPromptOnlyInItsWindowAndNeverAfterAnAnswer() {
        // {openings before, rated, paused at 9 s, shown}
        int[][] cases = {{0, 0, 0, 0}, {3, 0, 0, 1}, {4, 0, 0, 0}, {1, 1, 0, 0}, {1, 0, 1, 0}};
        for (int[] c : cases) {
            prefs.edit().putInt("isComment", c[0]).putBoolean("isHasComment", c[1] == 1).commit();
            ActivityController<MainActivity> controller = open(new Intent(host.app, MainActivity.class));
            if (c[2] == 1) {
                controller.pause();
            }
            host.run(10000);
            Dialog dialog = shownDialog();
            assertEquals(Arrays.toString(c), c[3] == 1, dialog != null);
            if (dialog != null) {
                dialog.dismiss();
            }
            // Each screen is destroyed, so its timer cannot fire into the next case.
            controller.pause().stop().destroy();
        }
        // The bad answer records that the user has answered, while closing the prompt does not.
        // Neither calls rate().
        for (int answer : new int[]{R.id.security_bad_tit, R.id.iv_comment_quit}) {
            prefs.edit().putInt("isComment", 1).putBoolean("isHasComment", false).commit();
            open();
            host.run(9000);
            shownDialog().findViewById(answer).performClick();
            assertEquals(null, shownDialog());
            assertEquals(answer == R.id.security_bad_tit, prefs.getBoolean("isHasComment", false));
        }
        assertFalse(Host.sdkCalls().contains("rate()"));
    }

    @Test
    public void updatePromptTracksUpdateAndEachButtonCloses() {
        // The flag stays true, so every opening shows the update dialog and each of the three
        // buttons gets tested.
        prefs.edit().putBoolean("isAppUpdate", true).commit();
        for (int button : new int[]{R.id.btn_update_yes, R.id.tv_update_no, R.id.iv_update_quit}) {
            open();
            shownDialog().findViewById(button).performClick();
            assertEquals(null, shownDialog());
        }
        // Of the three buttons, only the update button logs a tracking call, and it does so once.
        assertEquals(1, Host.sdkCalls().stream().filter(c -> c.startsWith("b.a(主界面")).count());
        assertTrue(Host.sdkCalls().contains("b.a(主界面, 选择更新, , 1)"));
    }

    @Test
    public void backAsksBeforeExitAndExitTurnsEverythingOff() throws Exception {
        ActivityController<MainActivity> controller = open(new Intent(host.app, MainActivity.class));
        MainActivity main = controller.get();
        // Waits for the animation to load first, so isAnimating being false at the end shows it
        // was stopped rather than never started.
        awaitComposition(main.findViewById(R.id.main_lottie));
        main.onBackPressed();
        // exit_quxiao closes the dialog and keeps the screen, and exit_queren finishes it.
        shownDialog().findViewById(R.id.exit_quxiao).performClick();
        assertEquals(null, shownDialog());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        shownDialog().findViewById(R.id.exit_queren).performClick();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen sends the service a command that turns the light off. This
        // delivers it.
        host.deliverServiceIntents();
        assertFalse(host.torchOn());
        assertTrue(Host.sdkCalls().contains("closeBanner(banner)"));
        assertFalse(((LottieAnimationView) main.findViewById(R.id.main_lottie)).isAnimating());
    }

    @Test
    public void mainAnimationPlaysDataJsonLooping() throws Exception {
        MainActivity main = open();
        LottieAnimationView animation = main.findViewById(R.id.main_lottie);
        awaitComposition(animation);
        assertNotNull(animation.getComposition());
        assertTrue(animation.isAnimating());
        // Robolectric caps an animator's repeat count, and keeps the one asked for in its shadow.
        Object animator = ReflectionHelpers.getField(ReflectionHelpers.getField(animation, "lottieDrawable"), "animator");
        assertEquals(ValueAnimator.INFINITE, ((ShadowValueAnimator) Shadow.extract(animator)).getActualRepeatCount());
    }

    @Test
    public void configureForwardsItsArgumentsUnchanged() {
        // The four arguments must appear in the log in the same order and unchanged.
        ClientBridge.configure("app", "key", "channel", 7);
        assertTrue(Host.sdkCalls().contains("b.a(app, key, channel, 7)"));
    }
}
