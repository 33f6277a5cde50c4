// Stand-in for com.amap.api.services.geocoder.RegeocodeAddress (AMap search SDK, not served
// here): the city at a position and the POIs around it.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {
    private final String cityCode;
    private final List<PoiItem> pois;

    RegeocodeAddress(String cityCode, List<PoiItem> pois) {
        this.cityCode = cityCode;
        this.pois = pois;
    }

    public String getCityCode() {
        return cityCode;
    }

    /** The POIs around the position, nearest first. */
    public List<PoiItem> getPois() {
        return pois;
    }
}
