// Stand-in for com.amap.api.services.geocoder.GeocodeSearch (AMap search SDK, whose searches need
// AMap's servers): describes a position from the stand-in's POI data (pois.txt): the place of the
// nearest POI and the POIs around. The answer comes on the main thread, as the SDK's does.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPoiData;
import com.amap.api.services.core.PoiItem;

import java.util.List;

public class GeocodeSearch {
    /** Coordinates as AMap gives them. */
    public static final String AMAP = "autonavi";
    /** Coordinates as a GPS receiver gives them. */
    public static final String GPS = "gps";
    /** The SDK's answer code for success (old SDKs: 0). */
    private static final int SUCCESS = 0;
    /** The answer code when no place is known. */
    private static final int NO_DATA = 32;
    /** At most this many POIs around a position with none inside the radius. */
    private static final int NEAREST = 5;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        List<PoiItem> pois = LocalPoiData.nearby(query.getPoint(), query.getRadius(), NEAREST);
        final RegeocodeResult result;
        final int rCode;
        if (pois.isEmpty()) {
            result = new RegeocodeResult(new RegeocodeAddress("", pois));
            rCode = NO_DATA;
        } else {
            // The place is the nearest POI's.
            PoiItem nearest = pois.get(0);
            result = new RegeocodeResult(new RegeocodeAddress(nearest.getCityCode(), pois));
            rCode = SUCCESS;
        }
        final OnGeocodeSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onRegeocodeSearched(result, rCode);
                }
            }
        });
    }
}
