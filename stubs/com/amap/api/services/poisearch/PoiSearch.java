// Stand-in for com.amap.api.services.poisearch.PoiSearch (AMap search SDK, whose searches need
// AMap's servers): a keyword search over the stand-in's POI data (pois.txt), the title or the
// street address containing the keyword, within the query's city. The answer comes on the main
// thread, as the SDK's does.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    /** The SDK's answer code for success (old SDKs: 0). */
    private static final int SUCCESS = 0;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    /** What to look for: a keyword, a category (the stand-in has none) and a city (code or name). */
    public static class Query {
        private final String query;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.city = city;
        }

        public String getQueryString() {
            return query;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        /** The page to answer, from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        List<PoiItem> found = LocalPoiData.search(query.getQueryString(), query.getCity());
        int size = Math.max(1, query.getPageSize());
        int from = Math.min(found.size(), Math.max(0, query.getPageNum()) * size);
        final PoiResult result = new PoiResult(
                new ArrayList<>(found.subList(from, Math.min(found.size(), from + size))));
        final OnPoiSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onPoiSearched(result, SUCCESS);
                }
            }
        });
    }
}
