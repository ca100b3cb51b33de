/*
 * Launches the activity through AppTest's launch() and checks what startup leaves behind: a
 * WebView as content showing the web_url page, the units in a fixed order, the location service
 * started, and the registration ID sent as the latest page event.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.gartavel.silu.driver.web.FileUnit;
import com.gartavel.silu.driver.web.ImageUnit;
import com.gartavel.silu.driver.web.JpushUnit;
import com.gartavel.silu.driver.web.LocationService;
import com.gartavel.silu.driver.web.SelfTakeUnit;
import com.gartavel.silu.driver.web.TtsUnit;
import com.gartavel.silu.driver.web.WebHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import cn.jpush.android.api.JPushInterface;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsThePageWithItsBridgeAndUnits() {
        ShadowLog.stream = System.out;
        WebHandler bridge = launch();
        assertNotNull(bridge);
        assertTrue(shadowOf(activity).getContentView() instanceof WebView);
        assertEquals(activity.getString(R.string.web_url), shadowOf(activity.webView).getLastLoadedUrl());
        // Compared by index, so the activity must build the units in exactly this order; any units
        // after the fifth go unchecked.
        Class<?>[] units = {FileUnit.class, ImageUnit.class, JpushUnit.class, SelfTakeUnit.class, TtsUnit.class};
        for (int i = 0; i < units.length; i++) {
            assertEquals(units[i], activity.units.get(i).getClass());
        }
        // Robolectric hands out started services in start order, so LocationService must be the
        // first service startup starts.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // The JPush stub keeps the ID in preferences, so this returns the ID startup sent; an ID
        // abc gives receiveFromApp("showDeviceId","abc").
        String id = JPushInterface.getRegistrationID(activity);
        assertEquals("receiveFromApp(\"showDeviceId\",\"" + id + "\")", lastPageEvent());
        System.out.println("page given: " + lastPageEvent());
    }
}
