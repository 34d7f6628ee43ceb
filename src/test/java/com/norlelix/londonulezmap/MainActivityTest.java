/*
 * Drives the whole app under Robolectric through the StartApp helpers and checks what a user would
 * see: the Turn ON flow with and without each permission, the restart of a stopped ZoneService
 * when the app is opened again, the notification's Stop action, tapping, dragging and
 * long-pressing the floating bubble, and the buzz on a zone change. Each test rebuilds the app and
 * the system services, but ZoneService.RUNNING is static, so the @Before hook resets it first.
 */
package com.norlelix.londonulezmap;

import static com.norlelix.londonulezmap.StartApp.app;
import static com.norlelix.londonulezmap.StartApp.bubble;
import static com.norlelix.londonulezmap.StartApp.grant;
import static com.norlelix.londonulezmap.StartApp.locationManager;
import static com.norlelix.londonulezmap.StartApp.notificationText;
import static com.norlelix.londonulezmap.StartApp.sendFix;
import static com.norlelix.londonulezmap.StartApp.tapTurnOn;
import static com.norlelix.londonulezmap.StartApp.turnOnWithEverythingAllowed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void serviceDown() {
        // The flag is static and outlives a test's service in Robolectric's shared class loader.
        ZoneService.RUNNING = false;
    }

    /**
     * Reads the same "zone" preference that MainActivity writes; a key that was never written
     * reads as off.
     */
    private static boolean bubbleOn() {
        return app().getSharedPreferences("zone", Context.MODE_PRIVATE)
                .getBoolean("bubbleOn", false);
    }

    private static void touch(TextView bubble, int action, float x, float y) {
        // The down time and the event time are the same instant, so each event looks fresh to the
        // bubble's touch handling.
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void turnOnStartsServiceWithWaitingNotificationAndBubble() {
        // Before any fix arrives, the service is expected to show the waiting text and the "…"
        // placeholder, and to have registered for location updates.
        turnOnWithEverythingAllowed();
        assertTrue(bubbleOn());
        assertTrue(ZoneService.RUNNING);
        assertEquals("Waiting for GPS…", notificationText());
        assertEquals("…", bubble().getText().toString());
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void turnOnWithoutOverlayOpensOverlaySetting() {
        // Location is granted but "Display over other apps" is not, so Turn ON takes the
        // Settings.canDrawOverlays branch.
        grant(true, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tapTurnOn(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The data is "package:" followed by the app's own package name, which points the settings
        // screen at this app.
        assertEquals("package:com.norlelix.londonulezmap", opened.getDataString());
    }

    @Test
    public void returnToAppRestartsStoppedServiceOnlyWhenRequested() {
        // Nothing is granted yet, so Turn ON asks for permissions and hasLocationPermission()
        // returns false.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        tapTurnOn(activity);
        // No Location yet: Turn ON asks for it and starts nothing.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The first requested permission is the fine one because addIfMissing adds it first.
        assertNull(shadowOf(app()).getNextStartedService());

        grant(true, true);
        // The request code and the arrays do not matter: restartIfRequested re-reads the
        // preference, the permission and RUNNING. Here bubbleOn is true, Location is now granted
        // and RUNNING is false, so the service starts.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(ZoneService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Running, or no longer requested: a return to the app starts nothing.
        ZoneService.RUNNING = true;
        // setupActivity runs onResume, which calls restartIfRequested; RUNNING being true blocks
        // the start.
        Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(app()).getNextStartedService());
        ZoneService.RUNNING = false;
        app().getSharedPreferences("zone", Context.MODE_PRIVATE)
                .edit().putBoolean("bubbleOn", false).commit();
        // The service is down again, but bubbleOn is now false, so nothing starts.
        Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void stopActionStopsServiceAndClearsBubbleOn() {
        ServiceController<ZoneService> controller = turnOnWithEverythingAllowed();
        NotificationManager nm =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 42 is the notification id that StartApp.notificationText also reads, and the Stop button
        // is expected to be the first action.
        Notification.Action stop = shadowOf(nm).getNotification(42).actions[0];
        assertEquals("Stop", stop.title.toString());
        // Replays the intent saved in the action's PendingIntent as a second start command (start
        // id 2) to the same service instance.
        controller.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(bubbleOn());
        assertFalse(ZoneService.RUNNING);

        // Destroying the service is expected to remove the overlay window and unregister every
        // location listener.
        controller.destroy();
        assertNull(bubble());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bubbleTapOpensAppAndDragOnlyMovesIt() {
        ServiceController<ZoneService> controller = turnOnWithEverythingAllowed();
        TextView bubble = bubble();
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_UP, 100, 100);
        // Consuming this start here lets the check after the drag see only activities started by
        // the drag.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The window's x position before the drag; a 100 px move in x should shift it by exactly
        // 100.
        int x = ((WindowManager.LayoutParams) bubble.getLayoutParams()).x;
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 200, 100);
        touch(bubble, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(x + 100, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bubbleLongPressStopsService() throws InterruptedException {
        ServiceController<ZoneService> controller = turnOnWithEverythingAllowed();
        TextView bubble = bubble();
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        // ZoneService times the hold with System.currentTimeMillis, the real clock.
        Thread.sleep(700);
        touch(bubble, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(bubbleOn());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void onlyALaterZoneChangeBuzzes() {
        turnOnWithEverythingAllowed();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The first fix only replaces the -1 "no fix" state, so the test expects no vibration.
        sendFix(51.5134, -0.0890);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Going from Bank (zone 2) to Croydon (zone 1) is a real change, and it is expected to
        // buzz for 250 ms.
        sendFix(51.3762, -0.0982);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void startWithoutLocationShowsToastAndRegistersNothing() {
        grant(false, true);
        // Starts the service directly, the way the system could, without going through
        // MainActivity's permission check.
        Robolectric.buildService(ZoneService.class).create().startCommand(0, 1);
        // Runs any work the service posted to the main thread, so the toast is shown before the
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(
                "Floating icon needs Location allowed. Open the app and tap Turn ON."));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
