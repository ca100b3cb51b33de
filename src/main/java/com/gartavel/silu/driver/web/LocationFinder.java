/*
 * Wraps an AMap location client that starts as soon as it is built. With a receiver it asks for
 * one device-sensor fix, passes a good one to the receiver and then destroys the client; without
 * one it keeps fixing every 5000 ms and only logs, until stop() is called.
 */
package com.gartavel.silu.driver.web;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import com.gartavel.silu.driver.Logger;

/**
 * Locates the device with AMap: once for a receiver, or on and on until stop() when there is none.
 */
public class LocationFinder implements AMapLocationListener {

    private static String TAG = "location-finder";
    private AMapLocationClient client;
    private ILocationReceive receive;

    public LocationFinder(Context context) {
        this(context, null);
    }

    public LocationFinder(Context context, ILocationReceive receive) {
        this.receive = receive;
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        option.setOnceLocation(receive != null);
        option.setInterval(5000);
        // The application context keeps the client from holding on to an activity.
        client = new AMapLocationClient(context.getApplicationContext());
        client.setLocationOption(option);
        client.setLocationListener(this);
        client.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation == null) {
            return;
        }
        if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            Logger.e(TAG, "定位失败 " + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
        } else {
            Logger.d(TAG, aMapLocation.getLatitude() + "," + aMapLocation.getLongitude());
            if (receive != null) {
                receive.onReceived(aMapLocation);
            }
        }
        // A failed fix also ends a one-shot finder, so the receiver may never be called; a null
        // location does not end it.
        if (receive != null) {
            stop();
        }
    }

    /**
     * The client is destroyed, so a stopped finder cannot be started again; build a new one.
     */
    public void stop() {
        client.stopLocation();
        client.onDestroy();
    }
}
