/*
 * The start command: runs the app under Robolectric as a phone would. It launches MainActivity,
 * grants Location, notifications and the overlay, taps Turn ON, starts the ZoneService that was
 * asked for, then sends each fix of -Dfixes ("lat,lon lat,lon ...") through the LocationManager
 * and prints the notification text and the bubble's text after each. It prints; it asserts
 * nothing. Its static helpers do the host's part for the tests too.
 */
package com.norlelix.londonulezmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        turnOnWithEverythingAllowed();
        print("start");
        String fixes = System.getProperty("fixes", "51.5134,-0.0890");
        for (String fix : fixes.trim().split("\\s+")) {
            String[] latLon = fix.split(",");
            sendFix(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            print(fix);
        }
    }

    private static void print(String step) {
        TextView bubble = bubble();
        System.out.println(step + ": notification \"" + notificationText() + "\", bubble \""
                + (bubble == null ? "(none)" : bubble.getText()) + "\"");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's settings: Location (with notifications) and "Display over other apps". */
    static void grant(boolean location, boolean overlay) {
        if (location) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    /** Grants all, taps Turn ON and starts the service that the app asked for. */
    static ServiceController<ZoneService> turnOnWithEverythingAllowed() {
        grant(true, true);
        tapTurnOn(Robolectric.setupActivity(MainActivity.class));
        return startRequestedService();
    }

    static void tapTurnOn(MainActivity activity) {
        activity.findViewById(R.id.turn_on).performClick();
    }

    /** Starts the service that the app asked for, as the system would. */
    static ServiceController<ZoneService> startRequestedService() {
        Intent asked = shadowOf(app()).getNextStartedService();
        ServiceController<ZoneService> controller =
                Robolectric.buildService(ZoneService.class, asked).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Sends a fix 3 s after the last, as ZoneService's updates ask at most every 3000 ms. */
    static void sendFix(double lat, double lon) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(loc);
        ShadowLooper.idleMainLooper();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static String notificationText() {
        NotificationManager nm =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(42);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The overlay bubble, or null when none is shown. */
    static TextView bubble() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The activity's own window is listed too; the bubble is the one bare TextView.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof TextView) return (TextView) view;
        }
        return null;
    }
}
