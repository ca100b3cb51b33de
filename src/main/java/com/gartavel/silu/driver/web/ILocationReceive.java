/*
 * Callback type for receiving an AMapLocation fix.
 */
package com.gartavel.silu.driver.web;

import com.amap.api.location.AMapLocation;

public interface ILocationReceive {

    void onReceived(AMapLocation aMapLocation);
}
