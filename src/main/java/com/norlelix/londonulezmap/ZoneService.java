/*
 * Runs a foreground location service that turns each position fix into a zone number through
 * ZoneChecker and shows that zone in a draggable overlay bubble and in an ongoing notification.
 * onCreate and onStartCommand both start up in the same order: promote to foreground first, then
 * try to add the bubble, then register location providers. If promotion fails, failCleanly tears
 * the service down. Location callbacks arrive on the main looper, update the shared zone field and
 * repaint the bubble and the notification. The phone buzzes only when a later fix changes the
 * zone. The stop action, a long press or onDestroy release location updates and the overlay view.
 */
package com.norlelix.londonulezmap;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * ZoneService runs in the background. It does two things:
 *
 *  1) Keeps a small "bubble" on screen (over other apps) showing the CURRENT
 *     zone colour + label. It is DRAGGABLE (drag to move it anywhere) and
 *     TAPPABLE (tap it to open the London ULEZ Map app).
 *
 *  2) Posts a status-bar notification so the service is clearly running (a
 *     foreground service must show a notification — a Low-importance channel
 *     keeps it quiet).
 *
 * Tap the notification to open the app. Stop the service (and remove the
 * bubble) with the "Stop" action or a long press on the bubble.
 *
 * Every risky step (foreground promotion, bubble creation, location
 * registration, UI posts) is isolated in its own try/catch. A failure is
 * logged and, where the service cannot run, it is torn down cleanly. The
 * service also clears the app's "Floating icon requested" flag as it stops.
 *
 * Location handling: tries GPS, network, passive and (where available) Fused
 * positioning — whichever the phone provides. If no position is known yet the
 * zone stays unknown.
 */
public class ZoneService extends Service implements LocationListener {

    /**
     * Tag used by every Log call in the service, so all its messages can be filtered together.
     */
    private static final String TAG = "LondonULEZMap";

    /** Action sent by the notification "Stop" button to end the service. */
    public static final String ACTION_STOP = "com.norlelix.londonulezmap.STOP";

    /**
     * The same id is used to create the channel and to pick it in Notification.Builder on API 26+,
     * so the two must stay equal.
     */
    private static final String CHANNEL_ID = "zone";
    /**
     * startForeground and updateNotification both post under this id, so each zone update replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 42;

    /**
     * True while the service is up. Set when the service starts; cleared when
     * it stops or in onDestroy.
     */
    public static volatile boolean RUNNING = false;

    /**
     * Kept so onDestroy can call removeUpdates; it stays null if startLocation returned before
     * fetching the system service.
     */
    private LocationManager lm;
    /**
     * Created first in onCreate, because every later step that labels, colours or locates a zone
     * goes through it.
     */
    private ZoneChecker checker;

    private WindowManager wm;
    private TextView bubble;
    /**
     * Mutated during drags and re-applied with updateViewLayout, so it always holds the bubble's
     * current on-screen position.
     */
    private WindowManager.LayoutParams bubbleParams;

    /**
     * -1 also marks that no fix has arrived yet, which onLocationChanged uses to skip the buzz on
     * the first lock-on.
     */
    private int zone = -1;              // current zone (-1 = unknown)
    /**
     * Guards against adding the overlay twice, since onCreate and onStartCommand both call
     * showBubble.
     */
    private boolean bubbleShown = false;
    /**
     * Records whether the last foreground promotion was accepted; it is reset on failure and in
     * onDestroy.
     */
    private boolean foregroundOk = false;
    /**
     * Limits the overlay-permission message to one toast until a bubble is shown successfully.
     */
    private boolean bubbleToastShown = false;

    // Drag bookkeeping for the bubble.
    private float downX, downY;
    /**
     * Window position at ACTION_DOWN; drag deltas are added to it rather than to the live
     * position.
     */
    private int startX, startY;
    private long downTime;
    private boolean moved;

    @Override
    public void onCreate() {
        super.onCreate();
        // If anything here throws, do NOT crash the process.
        // Report it and stop cleanly with a readable message.
        try {
            // The checker must exist before goForeground, because later notification text calls
            // checker.label.
            checker = new ZoneChecker(this);
            // The channel has to exist before buildNotification uses CHANNEL_ID on API 26+.
            createChannel();
            RUNNING = true;
            // zone is still -1 here, so the waiting text is used.
            if (!goForeground("Waiting for GPS…")) {
                // The OS refused to promote us to a foreground service, so stop
                // cleanly and tell the user.
                failCleanly("startForeground failed in onCreate");
                return;
            }
            // Runs after promotion, so a missing overlay permission only costs the bubble, not the
            // service.
            showBubble();        // no-op (and a short message) if not allowed yet
            startLocation();
        } catch (Throwable t) {
            Log.e(TAG, "ZoneService onCreate failed", t);
            failCleanly("onCreate: " + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The notification's Stop action arrives here as a start command carrying ACTION_STOP.
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                // Cleared at once so anything reading RUNNING sees the service as stopped before
                // onDestroy runs.
                RUNNING = false;
                clearBubbleOn();
                // stopSelf leads to onDestroy, which removes the bubble and the location updates.
                stopSelf();
                return START_NOT_STICKY;
            }
            RUNNING = true;
            // On a repeat start the known zone is kept in the text, so the notification doesn't
            // fall back to waiting.
            String text = (zone == -1) ? "Waiting for GPS…"
                    : "You are in " + checker.label(zone);
            if (!goForeground(text)) {
                failCleanly("startForeground failed in onStartCommand");
                return START_NOT_STICKY;
            }
            // showBubble and startLocation both return early if already done, so repeated start
            // commands add no second overlay or listener.
            showBubble();        // harmless no-op (and clear message) if not allowed
            startLocation();
            // START_STICKY asks the system to recreate the service after it is killed; it then
            // passes through this method again, possibly with a null intent.
            return START_STICKY; // if the system kills us, try to restart
        } catch (Throwable t) {
            Log.e(TAG, "ZoneService onStartCommand failed", t);
            failCleanly("onStartCommand: " + t);
            return START_NOT_STICKY;
        }
    }

    /**
     * Stop cleanly after a startup failure.
     * Does not throw — it is built to be called from inside a catch block.
     */
    private void failCleanly(String reason) {
        // Clears the running state before anything else, so the flag is correct even if the later
        // steps throw.
        Log.e(TAG, "ZoneService stopping cleanly: " + reason);
        RUNNING = false;
        foregroundOk = false;
        clearBubbleOn();
        toast("Floating icon could not start. Open the app and tap Turn ON, and allow Location and 'Display over other apps'.");
        // stopSelf triggers onDestroy, which removes any bubble and location listener already set
        // up.
        try { stopSelf(); } catch (Throwable ignored) { }
    }

    /**
     * Promote to a foreground service. Returns true only if the OS accepted it.
     * On Android 10+ we declare the location type; if that is refused, we
     * retry without the type, and if even that fails we report false and never
     * crash.
     */
    private boolean goForeground(String text) {
        // A null notification cannot be used with startForeground, so promotion is reported as
        // failed straight away.
        Notification n = buildNotification(text);
        if (n == null) {
            return false;
        }
        try {
            // The overload that takes a service type exists only from API 29; location is declared
            // because the service reads position while in the foreground.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
            foregroundOk = true;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "startForeground(type=location) failed", t);
            try {
                // Same notification and id without the type, for systems that refuse the typed
                // promotion.
                startForeground(NOTIF_ID, n); // fallback without the type
                foregroundOk = true;
                return true;
            } catch (Throwable t2) {
                Log.e(TAG, "startForeground(no type) failed", t2);
                foregroundOk = false;
                return false;
            }
        }
    }

    /** Clear the app's "Floating icon requested" flag (used when we stop ourselves). */
    private void clearBubbleOn() {
        try {
            // Writes false to "bubbleOn" in the "zone" preferences so the app no longer treats the
            // floating icon as requested; apply writes asynchronously.
            getSharedPreferences("zone", MODE_PRIVATE)
                    .edit().putBoolean("bubbleOn", false).apply();
        } catch (Throwable ignored) { }
    }

    private void createChannel() {
        try {
            // Notification channels exist only from API 26; older systems build without one.
            if (Build.VERSION.SDK_INT < 26) return;
            // IMPORTANCE_LOW shows the notification without sound. Calling this again with the
            // same id on a later start does not create a duplicate channel.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Zone icon", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shows whether you are in ULEZ / LEZ / DVS / Congestion Charge");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        } catch (Throwable t) {
            Log.e(TAG, "createChannel failed", t);
        }
    }

    private Notification buildNotification(String text) {
        try {
            // Tapping the notification opens the app and brings it back to front.
            Intent open = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to launch an activity from a service context; SINGLE_TOP reuses
            // MainActivity if it is already on top instead of stacking another copy.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12+; FLAG_UPDATE_CURRENT
            // refreshes extras on an existing matching intent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent openPi = PendingIntent.getActivity(this, 0, open, piFlags);

            // Stop button (an action on the notification).
            Intent stop = new Intent(this, ZoneService.class);
            stop.setAction(ACTION_STOP);
            // Request code 1 keeps this service intent apart from the open intent (code 0);
            // tapping Stop delivers ACTION_STOP to onStartCommand.
            PendingIntent stopPi = PendingIntent.getService(this, 1, stop, piFlags);

            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL_ID)
                    : new Notification.Builder(this);

            // setOngoing stops the user swiping it away, and setOnlyAlertOnce keeps the re-posts
            // in updateNotification from alerting again.
            return b.setContentTitle("London ULEZ Map is running")
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentIntent(openPi)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPi)
                    .build();
        } catch (Throwable t) {
            Log.e(TAG, "buildNotification failed", t);
            try {
                // Plainest possible fallback, still a valid foreground notification.
                Notification.Builder b = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(this, CHANNEL_ID)
                        : new Notification.Builder(this);
                // Drops the PendingIntents and the action, the parts most likely to have thrown,
                // and keeps only what a foreground notification needs.
                return b.setContentTitle("London ULEZ Map is running")
                        .setContentText(text)
                        .setSmallIcon(android.R.drawable.ic_dialog_map)
                        .build();
            } catch (Throwable t2) {
                Log.e(TAG, "fallback notification failed", t2);
                return null;
            }
        }
    }

    /** Re-post the notification with the current zone. */
    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Called only after onLocationChanged has set a zone, so the text never says "Waiting
            // for GPS" here.
            String text = "You are in " + checker.label(zone);
            Notification n = buildNotification(text);
            if (n == null) return;
            // Posting under NOTIF_ID replaces the foreground notification in place.
            nm.notify(NOTIF_ID, n);
        } catch (Throwable t) {
            Log.e(TAG, "updateNotification failed", t);
        }
    }

    // ------------------------------------------------------------------
    // Location
    // ------------------------------------------------------------------

    private boolean hasLocationPermission() {
        // Before API 23, permissions are granted at install time, so no runtime check applies.
        if (Build.VERSION.SDK_INT < 23) return true;
        // Either fine or coarse is enough to register; coarse alone gives less precise fixes for
        // the zone check.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Set only after at least one provider registers, so a failed start can be retried from
     * onProviderEnabled.
     */
    private boolean locationStarted = false;

    private void startLocation() {
        // Guard against registering twice (onCreate + onStartCommand).
        if (locationStarted) return;
        try {
            if (!hasLocationPermission()) {
                Log.e(TAG, "startLocation: no location permission");
                toast("Floating icon needs Location allowed. Open the app and tap Turn ON.");
                return; // cannot do much more
            }
            // Kept in the field so onDestroy can unregister this listener later.
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) {
                Log.e(TAG, "startLocation: no LocationManager");
                return;
            }
            // Try GPS, network, passive and (on Android 12+) Fused — whichever exist.
            // Each one is registered independently: a single provider that is
            // missing or refuses must not stop the others from working.
            String[] providers = Build.VERSION.SDK_INT >= 31
                    ? new String[]{LocationManager.FUSED_PROVIDER,
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}
                    : new String[]{LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER};

            // Which providers the phone actually has (null = assume all).
            List<String> known = null;
            // If the provider list can't be read, known stays null and every candidate is tried.
            try { known = lm.getAllProviders(); } catch (Throwable ignored) { }

            int registered = 0;
            for (String p : providers) {
                if (known != null && !known.contains(p)) continue;  // not on this phone
                try {
                    // Updates come at most every 3000 ms and after at least 5 m of movement. They
                    // arrive on the main looper, so onLocationChanged can touch the bubble view
                    // directly.
                    lm.requestLocationUpdates(p, 3000, 5, this, Looper.getMainLooper());
                    registered++;
                } catch (Throwable t) {
                    Log.e(TAG, "requestLocationUpdates(" + p + ") failed", t);
                }
            }
            // With zero providers registered, locationStarted stays false, so onProviderEnabled
            // can call this again.
            if (registered == 0) {
                // Do NOT set locationStarted — a later provider change may retry.
                Log.e(TAG, "startLocation: no provider could be registered");
                return;
            }
            locationStarted = true;

            // Use the freshest last-known location so the icon is correct right
            // away, instead of waiting for the first new fix.
            Location best = null;
            for (String p : providers) {
                if (known != null && !known.contains(p)) continue;
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l == null) continue;
                    // Picks the newest fix by its time. For example, a GPS fix from 10 minutes ago
                    // loses to a network fix from 30 seconds ago.
                    if (best == null || l.getTime() > best.getTime()) best = l;
                } catch (Throwable t) {
                    Log.e(TAG, "getLastKnownLocation(" + p + ") failed", t);
                }
            }
            // Feeds the cached fix through the normal path, so the bubble and notification show a
            // zone without waiting for a fresh update.
            if (best != null) onLocationChanged(best);
        } catch (Throwable t) {
            Log.e(TAG, "startLocation failed", t);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        try {
            // checker is null only if onCreate failed before building it; such calls are ignored.
            if (loc == null || checker == null) return;
            int newZone = checker.zoneAt(loc.getLatitude(), loc.getLongitude());
            // Equal zones return early, so repeated fixes inside one zone cause no repaint, no
            // re-post and no buzz.
            if (newZone == zone) return; // no change — no buzz, no repaint
            // Captured before zone is overwritten. For example, going from -1 to 2 repaints
            // without a buzz, and going from 2 to 3 repaints and buzzes.
            boolean first = (zone == -1);
            zone = newZone;
            // The bubble repaint does nothing if the overlay was never shown; the notification is
            // still updated.
            updateBubble();
            updateNotification();
            if (first) return; // don't buzz for the initial lock-on
            // Crossed into a different zone — give a short buzz so
            // you know without looking.
            try {
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vib != null) {
                    // VibrationEffect exists only from API 26; older systems use the deprecated
                    // duration overload with the same 250 ms.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vib.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vib.vibrate(250);
                    }
                }
            } catch (Throwable ignored) {
                // Vibration is just nice-to-have; never let it break the service.
            }
        } catch (Throwable t) {
            Log.e(TAG, "onLocationChanged failed", t);
        }
    }

    /**
     * Only retries when no provider was registered at all; once started, new providers are not
     * added.
     */
    @Override public void onProviderEnabled(String provider) {
        // A provider just switched ON — pick it up if we had none yet.
        if (!locationStarted) startLocation();
    }
    @Override public void onProviderDisabled(String provider) { /* keep waiting */ }
    /**
     * Required on older APIs, where LocationListener declares these callbacks abstract.
     */
    @Override public void onStatusChanged(String p, int s, Bundle e) { }

    // ------------------------------------------------------------------
    // The draggable, tappable bubble overlay
    // ------------------------------------------------------------------

    private int dp(int dps) {
        // Converts dp to pixels using screen density. At density 2.75, dp(80) gives 220 px and
        // dp(8) gives 22 px.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dps * d);
    }

    private void showBubble() {
        if (bubbleShown) return;
        try {
            // Overlay permission is a runtime setting from API 23; before that it is granted at
            // install.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                // We have not been granted "display over other apps". The floating
                // icon simply cannot be drawn. Log it and, ONCE per service run,
                // say so plainly instead of silently doing nothing.
                Log.e(TAG, "showBubble: overlay permission not granted");
                // Set before toasting, so repeated onStartCommand calls without the permission
                // show the message only once.
                if (!bubbleToastShown) {
                    bubbleToastShown = true;
                    toast("Floating icon needs 'Display over other apps' allowed. "
                            + "Open the app and tap Turn ON.");
                }
                return;
            }
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) {
                Log.e(TAG, "showBubble: no WindowManager");
                return;
            }

            bubble = new TextView(this);
            bubble.setText("…");
            bubble.setTextColor(Color.WHITE);
            bubble.setTextSize(16);
            bubble.setTypeface(Typeface.DEFAULT_BOLD);
            bubble.setGravity(Gravity.CENTER);
            final int size = dp(80);

            // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; TYPE_PHONE is used on
            // older systems.
            int type = (Build.VERSION.SDK_INT >= 26)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

            // NOT_FOCUSABLE keeps key input with the app underneath, NOT_TOUCH_MODAL lets touches
            // outside the bubble reach other windows, and LAYOUT_IN_SCREEN places it against the
            // full screen.
            bubbleParams = new WindowManager.LayoutParams(
                    size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // With TOP|START gravity, x and y are offsets from the top-left corner, which the drag
            // arithmetic below relies on.
            bubbleParams.gravity = Gravity.TOP | Gravity.START;
            bubbleParams.alpha = 1.0f;            // fully opaque
            bubbleParams.x = dp(16);
            bubbleParams.y = dp(120);

            // Drag to move anywhere; a short tap opens the app; a LONG press
            // stops/removes the floating icon entirely.
            bubble.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    try {
                        switch (e.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Raw coordinates are screen-absolute, so they stay stable while
                                // the window itself moves under the finger.
                                downX = e.getRawX(); downY = e.getRawY();
                                startX = bubbleParams.x; startY = bubbleParams.y;
                                downTime = System.currentTimeMillis();
                                moved = false;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Movement is measured from the down point. For example, down at
                                // raw x 300 and now at 340 gives dx 40, and the window moves to
                                // startX plus 40.
                                int dx = Math.round(e.getRawX() - downX);
                                int dy = Math.round(e.getRawY() - downY);
                                // Once movement passes 8 dp, the gesture counts as a drag until
                                // the finger lifts, so releasing it opens nothing and stops
                                // nothing.
                                if (Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8)) moved = true;
                                bubbleParams.x = startX + dx;
                                bubbleParams.y = startY + dy;
                                try { wm.updateViewLayout(bubble, bubbleParams); } catch (Throwable ignored) { }
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Hold time is checked on release, so a long press takes effect
                                // only when the finger lifts after 700 ms or more without
                                // dragging.
                                long held = System.currentTimeMillis() - downTime;
                                if (!moved && held >= 700) {
                                    // Long press with no drag = STOP the floating icon.
                                    clearBubbleOn();
                                    // onDestroy then removes the bubble and unregisters location
                                    // updates.
                                    stopSelf();
                                } else if (!moved) {
                                    // Short tap = open the app.
                                    Intent open = new Intent(ZoneService.this, MainActivity.class);
                                    // NEW_TASK is required because startActivity is called from a
                                    // service context.
                                    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    try { startActivity(open); } catch (Throwable t) {
                                        Log.e(TAG, "bubble tap open failed", t);
                                    }
                                }
                                return true;
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "bubble touch failed", t);
                    }
                    // Reached for other actions such as ACTION_CANCEL, or after an exception.
                    return false;
                }
            });

            wm.addView(bubble, bubbleParams);
            // Marked shown only after addView succeeds, so a thrown addView leaves the flag false
            // and a later start can retry.
            bubbleShown = true;
            // Resetting this lets a later failure in this service run show its message again.
            bubbleToastShown = false;
            // Paints the current zone at once, since the view was created showing the placeholder
            // text.
            updateBubble();
            Log.i(TAG, "Bubble shown");
        } catch (Throwable t) {
            // addView can throw even when canDrawOverlays is true. Report it and
            // fail softly — the foreground notification keeps the service alive.
            Log.e(TAG, "showBubble addView failed", t);
            // Keeps the flag false so updateBubble skips this view and a later start can try
            // again.
            bubbleShown = false;
            if (!bubbleToastShown) {
                bubbleToastShown = true;
                toast("Floating icon could not be shown. Allow 'Display over other apps' "
                        + "for London ULEZ Map, then tap Turn ON again.");
            }
        }
    }

    private void updateBubble() {
        try {
            if (!bubbleShown || bubble == null) return;
            // Grey is used only when no checker exists; otherwise the checker gives the colour
            // even for the -1 zone.
            final int colour = (checker != null)
                    ? checker.colour(zone) : Color.rgb(107, 114, 128);

            // A new oval with a 3 dp white ring is built on each change, and the bubble's text
            // colour follows darkText for contrast.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(colour);
            circle.setStroke(dp(3), Color.WHITE);
            bubble.setBackground(circle);
            bubble.setText(zone == -1 ? "…" : checker.shortLabel(zone));
            bubble.setTextColor(checker != null
                    && checker.darkText(zone) ? Color.BLACK : Color.WHITE);
            bubble.setContentDescription("You are in " + checker.label(zone)
                    + ". Tap to open the map, long press to stop.");
        } catch (Throwable t) {
            Log.e(TAG, "updateBubble failed", t);
        }
    }

    /** Show a long message from the service (safe: posts to the main thread). */
    private void toast(final String msg) {
        try {
            // Toast must be shown on a looper thread; posting to the main looper lets this be
            // called from any thread, including catch blocks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(ZoneService.this, msg, Toast.LENGTH_LONG).show(); }
                    catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }
    }

    // ------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Cleared first, so the flag reads false even if the cleanup below throws.
        RUNNING = false;
        locationStarted = false;
        foregroundOk = false;
        try {
            // STOP_FOREGROUND_REMOVE (API 24+) and stopForeground(true) both take down the
            // foreground notification.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) { }
        // Unregisters this listener from every provider registered in startLocation.
        try { if (lm != null) lm.removeUpdates(this); } catch (Throwable ignored) { }
        try {
            // Removed only if it was actually added, since removeView on an unattached view
            // throws.
            if (bubbleShown && wm != null && bubble != null) wm.removeView(bubble);
        } catch (Throwable ignored) { }
        bubbleShown = false;
        super.onDestroy();
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
