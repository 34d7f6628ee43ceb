/*
 * Checks the zone lookup in two ways: end to end, through fixes sent to the running service and
 * read back from the bubble and the notification, and directly, against a ZoneChecker built from
 * the shipped zones.json asset. It also pins down each zone's colour, including the grey default
 * for -1, and which zones take dark text.
 */
package com.norlelix.londonulezmap;

import static com.norlelix.londonulezmap.StartApp.app;
import static com.norlelix.londonulezmap.StartApp.bubble;
import static com.norlelix.londonulezmap.StartApp.notificationText;
import static com.norlelix.londonulezmap.StartApp.sendFix;
import static com.norlelix.londonulezmap.StartApp.turnOnWithEverythingAllowed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneCheckerTest {

    @Test
    public void runningServiceShowsZoneOfEachFix() {
        turnOnWithEverythingAllowed();

        // Bank lies inside both polygons; zoneAt tries the innermost zone first, so it returns 2,
        // which shows as "CC" on red.
        sendFix(51.5134, -0.0890);   // Bank
        assertEquals("CC", bubble().getText().toString());
        // The notification puts "You are in " in front of ZoneChecker.label(zone).
        assertEquals("You are in the Congestion Charge zone", notificationText());
        assertEquals(Color.rgb(220, 38, 38),
                ((GradientDrawable) bubble().getBackground()).getColor().getDefaultColor());

        sendFix(51.3762, -0.0982);   // Croydon
        assertEquals("ULEZ", bubble().getText().toString());
        // Zone 1 is the only zone for which darkText is true, so the amber bubble gets black text.
        assertEquals(Color.BLACK, bubble().getCurrentTextColor());

        sendFix(50.8225, -0.1372);   // Brighton
        assertEquals("OUT", bubble().getText().toString());
        assertEquals("You are in no charging zone", notificationText());
    }

    @Test
    public void pointJustOutsideEachBoundaryFallsToTheZoneAround() throws Exception {
        // Built straight from the app's assets, with no service running, so zoneAt is tested on
        // its own.
        ZoneChecker checker = new ZoneChecker(app());
        // Each pair of points sits on either side of one boundary, so a shifted or reversed
        // polygon edge changes at least one result.
        assertEquals(0, checker.zoneAt(51.6947, -0.1804));   // Potters Bar, north of Barnet
        assertEquals(1, checker.zoneAt(51.6500, -0.2000));   // Barnet
        assertEquals(1, checker.zoneAt(51.5073, -0.1657));   // Hyde Park, west of Park Lane
        assertEquals(2, checker.zoneAt(51.5100, -0.1500));   // Mayfair, east of Park Lane
    }

    @Test
    public void eachZoneHasItsOwnColourAndOnlyAmberTakesDarkText() throws Exception {
        ZoneChecker checker = new ZoneChecker(app());
        // -1 falls through to the switch's default case.
        assertEquals(Color.rgb(107, 114, 128), checker.colour(-1));
        assertEquals(Color.rgb(22, 163, 74), checker.colour(0));
        assertEquals(Color.rgb(245, 158, 11), checker.colour(1));
        assertEquals(Color.rgb(220, 38, 38), checker.colour(2));
        assertFalse(checker.darkText(-1));
        assertFalse(checker.darkText(0));
        assertTrue(checker.darkText(1));
        assertFalse(checker.darkText(2));
    }
}
