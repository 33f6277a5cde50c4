// Part of the stand-in for the AMap search SDK (com.amap.api.services, which needs AMap's servers):
// not an SDK class. It reads the POIs the stand-in knows from pois.txt beside it and answers the
// searches: POIs near a point, and a keyword within a city.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalPoiData {
    /** On the classpath when the build packs stubs/ as resources (a device build). */
    private static final String RESOURCE = "com/amap/api/services/pois.txt";
    /** From the project root (tests, the start command). */
    private static final String FILE = "stubs/" + RESOURCE;

    private static List<PoiItem> sPois;

    /** All POIs of the data file, read once; empty when the file can't be found. */
    public static synchronized List<PoiItem> all() {
        if (sPois == null) {
            sPois = new ArrayList<>();
            InputStream in = LocalPoiData.class.getClassLoader().getResourceAsStream(RESOURCE);
            try {
                if (in == null && new File(FILE).isFile()) {
                    in = new FileInputStream(FILE);
                }
                if (in != null) {
                    read(in);
                }
            } catch (IOException e) {
                sPois.clear();
            }
        }
        return sPois;
    }

    private static void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                if (f.length < 8) {
                    continue;
                }
                PoiItem poi = new PoiItem(String.valueOf(sPois.size() + 1),
                        new LatLonPoint(Double.parseDouble(f[6]), Double.parseDouble(f[7])), f[4], f[5]);
                poi.setProvinceName(f[0]);
                poi.setCityName(f[1]);
                poi.setCityCode(f[2]);
                poi.setAdName(f[3]);
                sPois.add(poi);
            }
        } finally {
            reader.close();
        }
    }

    /** Distance in metres between two points (haversine). */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /**
     * The POIs within radius metres of the point, nearest first; when none is that close, the
     * nearest ones (at most max) of the data.
     */
    public static List<PoiItem> nearby(final LatLonPoint point, float radius, int max) {
        List<PoiItem> sorted = new ArrayList<>(all());
        Collections.sort(sorted, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem p1, PoiItem p2) {
                return Double.compare(distance(point, p1.getLatLonPoint()), distance(point, p2.getLatLonPoint()));
            }
        });
        List<PoiItem> result = new ArrayList<>();
        for (PoiItem poi : sorted) {
            if (distance(point, poi.getLatLonPoint()) <= radius) {
                result.add(poi);
            }
        }
        if (result.isEmpty()) {
            result.addAll(sorted.subList(0, Math.min(max, sorted.size())));
        }
        return result;
    }

    /**
     * The POIs of the city (its code or name; any city when empty) whose title or street address
     * contains the keyword, exact titles first.
     */
    public static List<PoiItem> search(String keyword, String city) {
        List<PoiItem> exact = new ArrayList<>();
        List<PoiItem> others = new ArrayList<>();
        for (PoiItem poi : all()) {
            boolean inCity = city == null || city.isEmpty() || city.equals(poi.getCityCode())
                    || city.equals(poi.getCityName());
            if (!inCity || keyword == null || keyword.isEmpty()) {
                continue;
            }
            if (poi.getTitle().equals(keyword)) {
                exact.add(poi);
            } else if (poi.getTitle().contains(keyword) || poi.getSnippet().contains(keyword)) {
                others.add(poi);
            }
        }
        exact.addAll(others);
        return exact;
    }
}
