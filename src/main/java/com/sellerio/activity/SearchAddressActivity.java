/*
 * Lets the user pick an address, either near a given point or by keyword within a city, using AMap
 * search. On start it reverse-geocodes the passed coordinates, and for each nearby POI it runs a
 * keyword POI search on that POI's title. While first_flag is true, the first hit of each search
 * is appended to the list. Typing non-empty text clears first_flag and runs one search whose
 * results replace the list; emptying the field sets the flag again and repeats the reverse
 * geocoding. Tapping an item returns its names and coordinates with RESULT_OK, and cancel finishes
 * without a result.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.sellerio.R;
import com.sellerio.adapter.SearchAddressListAdapter;
import com.sellerio.util.EditTextWithDel;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe 地址搜索界面
 */
public class SearchAddressActivity extends BaseActivity implements GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {
    private ListView listView;
    private EditTextWithDel edit_view;

    /**
     * Passed as the city of every POI query.
     */
    private String cityCode; //当前城市
    private Double locate_lat,locate_lng; //当前位置
    /**
     * When true, each POI result adds its first hit to the list; when false, each result replaces
     * the whole list.
     */
    private boolean first_flag = true; //是否是进入搜索前所在的位置
    /**
     * Holds the most recently built query; each new search overwrites it.
     */
    private PoiSearch.Query query;

    /**
     * Shared with the adapter, so changes appear after notifyDataSetChanged.
     */
    private List<PoiItem> mData = new ArrayList<>();
    private SearchAddressListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);
        Intent intent = getIntent();
        cityCode = intent.getStringExtra("cityCode");
        // Missing extras default to 0, so the reverse geocoding would then look at latitude 0,
        // longitude 0.
        locate_lat = intent.getDoubleExtra("locate_lat",0);
        locate_lng = intent.getDoubleExtra("locate_lng",0);

        listView = (ListView)findViewById(R.id.listView);
        edit_view = (EditTextWithDel)findViewById(R.id.edit_view);
        Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
        mAdapter = new SearchAddressListAdapter(this, mData);
        listView.setAdapter(mAdapter);
        RegeocodeSearch(); //首先获取当前位置
        // Opens the keyboard on entry so the user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        edit_view.addTextChangedListener(textWatcher);
        listView.setOnItemClickListener(new ClickItem());
        cancel_btn.setOnClickListener(new ClickCancel());
    }

    /**
     * 根据经纬度获取地址
     * */
    public void RegeocodeSearch(){
        GeocodeSearch geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        // Searches within 200 metres of the point, with coordinates in the AMap system.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(locate_lat, locate_lng), 200,GeocodeSearch.AMAP);
        // Runs asynchronously; the answer arrives in onRegeocodeSearched on this activity.
        geocoderSearch.getFromLocationAsyn(query);
    }


    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult arg0, int arg1) {
        // A failed search (no network, timeout) answers with an error code and no result.
        if (arg0 == null || arg0.getRegeocodeAddress() == null)
            return;
        List<PoiItem> poiItems = arg0.getRegeocodeAddress().getPois(); //里面包含的信息 POI 点。一般由名称、经纬度、地址、分类、电话号等几种信息组成。
        // Cleared before the per-POI searches return, so their single-item results build a fresh
        // list.
        mData.clear();
        for(PoiItem poiItem : poiItems){
            // One separate search per nearby POI: with 5 POIs, 5 requests go out and up to 5 items
            // are appended, in whatever order the answers arrive.
            query = new PoiSearch.Query(poiItem.getTitle(), "", cityCode);
            query.setPageSize(10);
            query.setPageNum(0);
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        }
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
    }

    @Override
    public void onPoiSearched(PoiResult arg0, int arg1) {
        if (arg0 == null)
            return;
        List<PoiItem> poiItems = arg0.getPois(); //里面包含的信息 POI 点。一般由名称、经纬度、地址、分类、电话号等几种信息组成。
        // Keyword mode: the list becomes exactly this page of up to 10 results.
        if(!first_flag){
            mData.clear();
            for(PoiItem poiItem : poiItems){
                mData.add(poiItem);
            }
        }else if(!poiItems.isEmpty()){
            mData.add(poiItems.get(0));
        }
        mAdapter.notifyDataSetChanged();
        // Scrolls back to the top so the newest results are visible.
        listView.smoothScrollToPosition(0);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Reads the field rather than s; every keystroke starts a new search.
            String keyWord = edit_view.getText().toString();
            try {
                if(!keyWord.equals("")){
                    first_flag = false;
                    query = new PoiSearch.Query(keyWord, "", cityCode);
                    query.setPageSize(10);
                    query.setPageNum(0);
                    PoiSearch poiSearch = new PoiSearch(SearchAddressActivity.this, query);
                    poiSearch.setOnPoiSearchListener(SearchAddressActivity.this);
                    poiSearch.searchPOIAsyn();
                }else{
                    // Empty text returns to nearby mode; the list is rebuilt once the reverse
                    // geocoding answers.
                    first_flag = true;
                    RegeocodeSearch();
                }
            } catch (Exception e) {
                // Any exception from building or starting the search is only logged, and the list
                // stays as it was.
                Log.i("qqq","e = "+e);
            }

        }
    };

    /**
     * 选中搜索附近的位置
     * */
    protected class ClickItem implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // position indexes mData directly, which holds as long as the adapter shows mData in
            // order.
            PoiItem poiItem =  mData.get(position);
            Intent intent = new Intent();
            // The title is sent under both "title" and "community".
            intent.putExtra("title",poiItem.getTitle());
            intent.putExtra("province",poiItem.getProvinceName());
            intent.putExtra("city",poiItem.getCityName());
            intent.putExtra("district",poiItem.getAdName());
            intent.putExtra("street",poiItem.getSnippet());
            intent.putExtra("community",poiItem.getTitle());
            // Coordinates go back as strings, not doubles.
            intent.putExtra("longitude",String.valueOf(poiItem.getLatLonPoint().getLongitude()));
            intent.putExtra("latitude",String.valueOf(poiItem.getLatLonPoint().getLatitude()));
            setResult(RESULT_OK,intent);
            SearchAddressActivity.this.finish();
        }
    }

    /**
     * 取消
     * */
    protected class ClickCancel implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            SearchAddressActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's resume to Umeng analytics, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
