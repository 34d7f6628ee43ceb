/*
 * The app's start: one "Turn ON" screen that records the floating icon as requested ("bubbleOn" in
 * the "zone" preferences), asks for Location (and notifications on API 33+), sends the user to the
 * "Display over other apps" setting when it is missing, and starts ZoneService once Location is
 * allowed. On return to the app it starts the service again if the icon is still requested and
 * ZoneService.RUNNING says it has stopped.
 */
package com.norlelix.londonulezmap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private static final String TAG = "LondonULEZMap";

    /** Any request code works; the result handler only re-checks the state. */
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.turn_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOn();
            }
        });
    }

    private void turnOn() {
        try {
            getSharedPreferences("zone", MODE_PRIVATE)
                    .edit().putBoolean("bubbleOn", true).apply();
            // Runtime permissions exist only from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                List<String> missing = new ArrayList<>();
                addIfMissing(missing, Manifest.permission.ACCESS_FINE_LOCATION);
                addIfMissing(missing, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (Build.VERSION.SDK_INT >= 33) {
                    addIfMissing(missing, Manifest.permission.POST_NOTIFICATIONS);
                }
                if (!missing.isEmpty()) {
                    requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
                }
                if (!Settings.canDrawOverlays(this)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
            }
            if (hasLocationPermission()) startZoneService();
        } catch (Throwable t) {
            Log.e(TAG, "Turn ON failed", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartIfRequested();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        restartIfRequested();
    }

    /** Starts ZoneService again when the icon is requested, Location is allowed and it is down. */
    private void restartIfRequested() {
        try {
            boolean bubbleOn = getSharedPreferences("zone", MODE_PRIVATE)
                    .getBoolean("bubbleOn", false);
            if (bubbleOn && hasLocationPermission() && !ZoneService.RUNNING) startZoneService();
        } catch (Throwable t) {
            Log.e(TAG, "restart of ZoneService failed", t);
        }
    }

    private void addIfMissing(List<String> missing, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse is enough, as in ZoneService.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startZoneService() {
        Intent service = new Intent(this, ZoneService.class);
        // From API 26 a service started from the background must promise startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }
}
