/*
 * Builds a three-wheel region picker. loadRegions parses the bundled JSON into a Region tree once,
 * and then one WheelView per level shows the children of the item chosen on the wheel to its left.
 * Province and city changes rebuild the adapters to the right through updateCities and
 * updateDistricts. getCity_string reads the three current positions back through the same tree.
 * The data must hold at least one province, and each province at least one city, or building the
 * view fails; a city with no districts makes getCity_string fail.
 */
package com.sellerio.citypicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenbetec.OnWheelChangedListener;
import com.fenbetec.WheelView;
import com.fenbetec.adapters.AbstractWheelTextAdapter;
import com.sellerio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Province, city and district wheels side by side, over the region list shipped in
 * res/raw/city_data.json (provinces, each with its cities, each with its districts). Turning a
 * wheel refills the wheels to its right and starts them at their first entry.
 */
public class CityPicker extends LinearLayout {

    /**
     * Top of the Region tree, filled once by loadRegions and not changed afterwards; the wheel
     * adapters hold the children lists of its entries.
     */
    private final List<Region> provinces = new ArrayList<Region>();
    private final WheelView provinceWheel;
    private final WheelView cityWheel;
    private final WheelView districtWheel;

    public CityPicker(Context context) {
        this(context, null);
    }

    public CityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Must run before the wheels get adapters, since updateCities reads provinces by the
        // province wheel's position.
        loadRegions();

        provinceWheel = addWheel(context);
        cityWheel = addWheel(context);
        districtWheel = addWheel(context);

        provinceWheel.setViewAdapter(new RegionAdapter(context, provinces));
        // Fills the city wheel and, through updateDistricts, the district wheel for the province
        // at the province wheel's current position.
        updateCities();

        provinceWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateCities();
            }
        });
        // A city change refills only the districts; the province wheel is left as it is.
        cityWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDistricts();
            }
        });
    }

    /**
     * The chosen region as "province city district", separated by single spaces.
     */
    public String getCity_string() {
        // Reads positions straight from the wheels; for example, positions 0, 2 and 1 give the
        // first province, its third city and that city's second district.
        Region province = provinces.get(provinceWheel.getCurrentItem());
        Region city = province.children.get(cityWheel.getCurrentItem());
        String district = city.children.get(districtWheel.getCurrentItem()).name;
        return province.name + " " + city.name + " " + district;
    }

    private WheelView addWheel(Context context) {
        WheelView wheel = new WheelView(context);
        wheel.setVisibleItems(5);
        // Width 0 with weight 1 splits the row evenly between the three wheels, and five rows of
        // each stay visible.
        addView(wheel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private void updateCities() {
        Region province = provinces.get(provinceWheel.getCurrentItem());
        // A new adapter over the chosen province's own city list, reset to its first city;
        // updateDistricts then follows that city.
        cityWheel.setViewAdapter(new RegionAdapter(getContext(), province.children));
        cityWheel.setCurrentItem(0);
        updateDistricts();
    }

    private void updateDistricts() {
        Region province = provinces.get(provinceWheel.getCurrentItem());
        Region city = province.children.get(cityWheel.getCurrentItem());
        // The city position comes from the wheel, which updateCities has just set to 0 when this
        // is called from there.
        districtWheel.setViewAdapter(new RegionAdapter(getContext(), city.children));
        districtWheel.setCurrentItem(0);
    }

    private void loadRegions() {
        // The whole resource is copied into memory in 4096-byte chunks and decoded as UTF-8 before
        // parsing.
        InputStream in = getResources().openRawResource(R.raw.city_data);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONArray provinceArray = new JSONArray(out.toString("UTF-8"));
            // Expected shape: an array of objects, each with "name" and a "city" array. Each city
            // has "name" and an "area" array of plain strings. The order in the file is the order
            // on the wheels.
            for (int p = 0; p < provinceArray.length(); p++) {
                JSONObject provinceObj = provinceArray.getJSONObject(p);
                Region province = new Region(provinceObj.getString("name"));
                JSONArray cityArray = provinceObj.getJSONArray("city");
                for (int c = 0; c < cityArray.length(); c++) {
                    JSONObject cityObj = cityArray.getJSONObject(c);
                    Region city = new Region(cityObj.getString("name"));
                    JSONArray areaArray = cityObj.getJSONArray("area");
                    for (int a = 0; a < areaArray.length(); a++) {
                        city.children.add(new Region(areaArray.getString(a)));
                    }
                    province.children.add(city);
                }
                provinces.add(province);
            }
        } catch (IOException | JSONException e) {
            // A missing key or bad JSON stops the view's construction instead of leaving the
            // wheels partly filled.
            throw new IllegalStateException("region data res/raw/city_data.json is unreadable", e);
        } finally {
            try {
                // Errors on close are dropped, since by then the data has already been read or the
                // load has already failed.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A province, city or district with the regions below it. */
    private static class Region {
        final String name;
        /**
         * Empty for districts, which have no regions below them.
         */
        final List<Region> children = new ArrayList<Region>();

        Region(String name) {
            this.name = name;
        }
    }

    /**
     * Text adapter over one list of regions. A new one is made on each refill, and it reads the
     * list it is given without copying it.
     */
    private static class RegionAdapter extends AbstractWheelTextAdapter {
        private final List<Region> regions;

        RegionAdapter(Context context, List<Region> regions) {
            super(context);
            this.regions = regions;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return regions.get(index).name;
        }

        @Override
        public int getItemsCount() {
            return regions.size();
        }
    }
}
