// Stand-in for com.amap.api.services.poisearch.PoiItemDetail (old AMap search SDK, not served
// here): a POI with its details, the answer to a detail search, which the app never asks for; the
// listener's onPoiItemDetailSearched names it.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {
    public PoiItemDetail(String id, LatLonPoint point, String title, String snippet) {
        super(id, point, title, snippet);
    }
}
