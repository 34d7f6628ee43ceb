/*
 * Turns a position into a zone number from the boundaries shipped in assets/zones.json, and gives
 * each zone its label, short bubble label and colours. Zones run from outer to inner: -1 means no
 * fix yet, 0 outside every zone, 1 the London-wide ULEZ (where the LEZ and DVS apply too) and 2
 * the Congestion Charge zone inside it. The asset is read once, in the constructor.
 */
package com.norlelix.londonulezmap;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.TreeMap;

public class ZoneChecker {

    private static final String ASSET = "zones.json";

    /** Zone number to its polygon, each vertex a {lat, lon} pair; kept in ascending zone order. */
    private final TreeMap<Integer, double[][]> zones = new TreeMap<>();

    public ZoneChecker(Context context) throws Exception {
        JSONObject json;
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray points = json.getJSONArray(key);
            double[][] polygon = new double[points.length()][];
            for (int i = 0; i < polygon.length; i++) {
                JSONArray p = points.getJSONArray(i);
                polygon[i] = new double[]{p.getDouble(0), p.getDouble(1)};
            }
            zones.put(Integer.parseInt(key), polygon);
        }
    }

    /** The innermost zone whose polygon holds the point, else 0. */
    public int zoneAt(double lat, double lon) {
        for (Integer zone : zones.descendingKeySet()) {
            if (contains(zones.get(zone), lat, lon)) return zone;
        }
        return 0;
    }

    /** Ray casting: counts the edges that a ray from the point towards the east crosses. */
    private static boolean contains(double[][] polygon, double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            double latI = polygon[i][0], lonI = polygon[i][1];
            double latJ = polygon[j][0], lonJ = polygon[j][1];
            if ((latI > lat) != (latJ > lat)
                    && lon < lonI + (lat - latI) * (lonJ - lonI) / (latJ - latI)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Read after "You are in ". */
    public String label(int zone) {
        switch (zone) {
            case 0: return "no charging zone";
            case 1: return "the London-wide ULEZ (LEZ and DVS apply too)";
            case 2: return "the Congestion Charge zone";
            default: return "an unknown zone";
        }
    }

    /** Fits the 80 dp bubble. */
    public String shortLabel(int zone) {
        switch (zone) {
            case 0: return "OUT";
            case 1: return "ULEZ";
            case 2: return "CC";
            default: return "?";
        }
    }

    public int colour(int zone) {
        switch (zone) {
            case 0: return Color.rgb(22, 163, 74);
            case 1: return Color.rgb(245, 158, 11);
            case 2: return Color.rgb(220, 38, 38);
            default: return Color.rgb(107, 114, 128);
        }
    }

    /** Only the amber ULEZ needs black text to stay readable. */
    public boolean darkText(int zone) {
        return zone == 1;
    }
}
