/*
 * Finds the phone's current position and reverse-geocodes it with the AMap geocoder to get a city
 * code. It then opens SearchAddressActivity with that city code and the coordinates, so the user
 * can pick a nearby place. Control runs from locate to onLocated, either directly from a cached
 * fix or through the one-shot location listener, then to onRegeocodeSearched and finally
 * onActivityResult. mLocation carries the fix from onLocated to onRegeocodeSearched. Any failure
 * along the way shows a message and reveals the relocate button, which starts the chain again; a
 * place picked in the search screen is handed straight back to this screen's caller.
 */
package com.sellerio.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置箱子地址的定位：取得手机当前位置和所在城市，再到SearchAddressActivity中选附近的地点；
 * 选中的地址（province, city, district, street, community, longitude, latitude）返回给SetAddressActivity
 */
public class SetAddressMapActivity extends BaseActivity implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Request code that ties onActivityResult to the search screen started in onRegeocodeSearched.
     */
    private static final int GO_SEARCH = 1;
    /** 反查城市时找附近地点的半径（米） */
    private static final float RADIUS = 200;

    private TextView tv_locate_state;
    private TextView tv_relocate;
    private LocationManager mLocationManager;
    /**
     * The fix being geocoded; it is set in onLocated and read in onRegeocodeSearched for the
     * coordinates sent to the search screen.
     */
    private Location mLocation;

    /**
     * Used only for the one-shot requestSingleUpdate calls in locate, so a delivered fix goes the
     * same way as a cached one. onDestroy unregisters it.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocated(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_address_map);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        tv_locate_state = (TextView) findViewById(R.id.tv_locate_state);
        tv_relocate = (TextView) findViewById(R.id.tv_relocate);
        initTitle();
        tv_relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locate();
            }
        });
        // Locating starts as soon as the screen opens; the relocate button only repeats it.
        locate();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.set_address_map));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 取得定位权限后定位：先用最近一次的位置，没有时等一次新的位置
     */
    private void locate() {
        tv_locate_state.setText(getString(R.string.locating));
        // The relocate button stays hidden while a lookup runs and comes back only through
        // locateFailed.
        tv_relocate.setVisibility(View.GONE);
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        try {
                            Location last = null;
                            // Picks the newest cached fix across enabled providers by getTime. For
                            // example, a GPS fix at time 1000 and a network fix at time 2000 give
                            // the network fix. Providers with no cached fix return null and are
                            // skipped.
                            for (String provider : mLocationManager.getProviders(true)) {
                                Location location = mLocationManager.getLastKnownLocation(provider);
                                if (location != null && (last == null || location.getTime() > last.getTime())) {
                                    last = location;
                                }
                            }
                            // A cached fix is used at once, however old it is. Otherwise one fresh
                            // update is asked for, network first, then GPS, on the main looper so
                            // the listener runs on the UI thread.
                            if (last != null) {
                                onLocated(last);
                            } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, Looper.getMainLooper());
                            } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, Looper.getMainLooper());
                            } else {
                                // Neither provider is on, so no fix can come.
                                locateFailed(getString(R.string.locate_disabled));
                            }
                        } catch (SecurityException e) {
                            // The location calls throw SecurityException when the permission is
                            // missing at call time, and that is reported the same way as a
                            // refusal.
                            locateFailed(getString(R.string.locate_denied));
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        locateFailed(getString(R.string.locate_denied));
                    }
                });
    }

    /**
     * Ends a failed attempt: the message replaces the locating text and the relocate button
     * becomes visible again.
     */
    private void locateFailed(String message) {
        tv_locate_state.setText(message);
        tv_relocate.setVisibility(View.VISIBLE);
    }

    /**
     * 有了位置后查所在城市
     */
    private void onLocated(Location location) {
        mLocation = location;
        // A new GeocodeSearch is made for each fix, with this activity as the listener, so the
        // answer arrives in onRegeocodeSearched.
        GeocodeSearch geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
                new LatLonPoint(location.getLatitude(), location.getLongitude()), RADIUS, GeocodeSearch.AMAP));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // A null result, a null address or an empty city code all end as locate_no_city.
        String cityCode = (result == null || result.getRegeocodeAddress() == null) ? null
                : result.getRegeocodeAddress().getCityCode();
        if (TextUtils.isEmpty(cityCode)) {
            locateFailed(getString(R.string.locate_no_city));
            return;
        }
        tv_locate_state.setText(getString(R.string.locate_done));
        Intent intent = new Intent(this, SearchAddressActivity.class);
        // These extra keys must match the ones SearchAddressActivity reads.
        intent.putExtra("cityCode", cityCode);
        intent.putExtra("locate_lat", mLocation.getLatitude());
        intent.putExtra("locate_lng", mLocation.getLongitude());
        startActivityForResult(intent, GO_SEARCH);
    }

    /**
     * Only reverse geocoding is requested here, so this callback has nothing to do.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This screen closes once the search screen returns, whether or not a place was chosen.
        if (requestCode == GO_SEARCH) {
            // 选中的地点原样交给SetAddressActivity；没有选时不改它的地址
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards the system's answer to the grant library, which needs it to run the onGranted
        // or onDenied callbacks passed in locate.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session start, paired with MobclickAgent.onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending single update so the listener cannot call onLocated after the screen
        // is gone.
        mLocationManager.removeUpdates(mLocationListener);
    }
}
