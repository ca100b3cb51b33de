/*
 * Tests the location paths through Robolectric's shadow LocationManager: each test enables GPS
 * with location permissions granted, feeds simulated fixes until the app reacts, then checks what
 * the page or the UI got. It also starts LocationService directly to check its foreground
 * notification, its repeating alarm and the wake lock its broadcast takes, and checks that
 * MapActivity reports the outcome of its place search.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.gartavel.silu.driver.web.LocationService;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class LocationTest extends AppTest {

    private Application app;
    private LocationManager locationManager;

    /**
     * Runs before each test, so every launch sees GPS enabled and location permissions held.
     */
    @Before
    public void enableGps() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** AMap asks for fixes on its own threads: they are given until the client takes one. */
    private void giveFixesUntil(double latitude, double longitude, BooleanSupplier taken) throws InterruptedException {
        // Stops as soon as taken reports true, or after 200 fixes, each followed by 50 ms of real
        // sleep for the client's threads.
        for (int i = 0; i < 200 && !taken.getAsBoolean(); i++) {
            giveFix(latitude, longitude);
            Thread.sleep(50);
        }
    }

    private void giveFix(double latitude, double longitude) {
        // Accuracy and both timestamps are filled in, as a real GPS fix carries them.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Past the interval of the client's request, or the fix is dropped as too fast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void takeCurrentLocationSendsOneFix() throws Exception {
        launch().takeCurrentLocation();
        // The wait ends when the page's last script names showCurrentlocation; pageData then
        // parses it.
        giveFixesUntil(48.8566, 2.3522, () -> lastPageEvent().contains("showCurrentlocation"));
        JSONObject fix = pageData("showCurrentlocation");
        assertEquals(48.8566, fix.getDouble("latitude"), 1e-6);
        assertEquals(2.3522, fix.getDouble("u"), 1e-6);
    }

    @Test
    public void locationServiceRunsInTheForegroundAndWakesTheScreenUntilStopped() {
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("定位服务进行中", shadowOf(notification).getContentTitle());
        assertEquals("notification_location", notification.getChannelId());

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The service's repeating alarm fires every 3000 ms.
        assertEquals(3000, alarm.getIntervalMs());
        // The alarm's broadcast is sent by hand and the looper idled, as if the alarm had fired,
        // so the receiver runs.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The receiver must take the wake lock exactly once and have released it by the time the
        // looper is idle.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());

        controller.destroy();
        // Destroying the service must cancel the alarm.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void locationReceiverIgnoresOtherActions() {
        // The package keeps the broadcast within the app; no wake lock means nothing acted on it.
        app.sendBroadcast(new Intent("other").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void mapActivitySearchesTheTypeAroundTheFixAndShowsTheAnswer() throws Exception {
        launch().searchPoi("加油站");
        // searchPoi starts MapActivity with the type as an extra; the activity is then built from
        // that intent, since Robolectric does not start it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("加油站", intent.getStringExtra("type"));
        Robolectric.buildActivity(MapActivity.class, intent).setup();
        // The test expects the place search to fail here, so it waits for the failure toast rather
        // than markers.
        giveFixesUntil(48.8566, 2.3522, () -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("搜索失败"));
    }
}
