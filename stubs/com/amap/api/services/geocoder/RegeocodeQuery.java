// Stand-in for com.amap.api.services.geocoder.RegeocodeQuery (AMap search SDK, not served here):
// a position to describe and the radius in metres to look for POIs; the stand-in takes every
// coordinate type alike.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    private final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }
}
