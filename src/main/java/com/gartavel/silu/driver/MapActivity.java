/*
 * Finds the device once with LocationFinder, centres the map there and searches AMap for places of
 * the intent's "type" around it, placing one marker per result. The search is asynchronous and
 * reports to onPoiSearched; a failed fix never reaches search, so the map then stays empty. The
 * MapView's lifecycle calls are forwarded from the activity's own, as MapView expects.
 */
package com.gartavel.silu.driver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.gartavel.silu.driver.web.LocationFinder;

/**
 * Shows on a map the places of the type given as extra "type" around the device.
 */
public class MapActivity extends Activity implements PoiSearch.OnPoiSearchListener {

    private static String TAG = "map";
    private static final int SEARCH_RANGE = 5000;
    private MapView mapView;
    private AMap aMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // With a receiver, LocationFinder takes a single fix and stops itself, so nothing here
        // needs stopping.
        new LocationFinder(this, this::search);
    }

    private void search(AMapLocation location) {
        LatLonPoint center = new LatLonPoint(location.getLatitude(), location.getLongitude());
        // Zoom 14; the LatLonPoint is turned into a LatLng because the map and the search take
        // different point types.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), 14));
        String type = getIntent().getStringExtra("type");
        Logger.d(TAG, "search " + type + " around " + center);
        // An empty keyword with the type as category, limited to the fix's city code; the bound
        // then narrows the search to a circle of radius SEARCH_RANGE around the fix.
        PoiSearch poiSearch = new PoiSearch(this, new PoiSearch.Query("", type, location.getCityCode()));
        poiSearch.setBound(new PoiSearch.SearchBound(center, SEARCH_RANGE));
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        if (code != AMapException.CODE_AMAP_SUCCESS) {
            Logger.e(TAG, "search failed " + code);
            // On any code but success, a toast shows the code and no markers are added.
            Toast.makeText(this, "搜索失败，错误码：" + code, Toast.LENGTH_LONG).show();
            return;
        }
        // Markers are added to whatever is already on the map; each carries the place's title and
        // snippet for its info window.
        for (PoiItem item : result.getPois()) {
            LatLonPoint point = item.getLatLonPoint();
            aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(point.getLatitude(), point.getLongitude()))
                    .title(item.getTitle())
                    .snippet(item.getSnippet()));
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
