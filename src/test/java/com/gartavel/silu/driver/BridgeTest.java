/*
 * Checks the WebHandler calls that need no upload or location: each test launches the app, calls
 * the bridge as the page would, and looks at what the page is sent, which activity is started or
 * what the shadows record. Permission flows are played by granting on the shadow application and
 * then reporting the result to the activity, as the system would.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.gartavel.silu.driver.web.BaseUnit;
import com.gartavel.silu.driver.web.SelfTakeUnit;
import com.gartavel.silu.driver.web.WebHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class BridgeTest extends AppTest {

    @Test
    public void testLogsThePagesText() {
        WebHandler bridge = launch();
        // test and test2 both log under the tag webhandle with the prefix test=====.
        bridge.test("hello");
        bridge.test2("again");
        assertTrue(ShadowLog.getLogsForTag("webhandle").stream().anyMatch(l -> l.msg.equals("test=====hello")));
        assertTrue(ShadowLog.getLogsForTag("webhandle").stream().anyMatch(l -> l.msg.equals("test=====again")));
    }

    @Test
    public void takeDeviceIdSendsTheSameRegistrationId() {
        WebHandler bridge = launch();
        // The page already got an event at launch; calling takeDeviceId must leave the last
        // evaluated script unchanged.
        String atStart = lastPageEvent();
        bridge.takeDeviceId();
        assertEquals(atStart, lastPageEvent());
    }

    @Test
    public void takeSelfPhoneAsksForThePermissionsThenSendsTheNumber() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch so the number is in place whenever the app reads it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");
        WebHandler bridge = launch();
        bridge.takeSelfPhone();
        // Request code 4 is SelfTakeUnit's index in MainActivity's list.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting on the application makes later permission checks pass; the result call alone
        // would only wake the units.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("receiveFromApp(\"showSelfPhone\",\"13800000000\")", lastPageEvent());
    }

    @Test
    public void takeSelfInfoSendsBrandAndModel() throws Exception {
        launch().takeSelfInfo();
        // pageData is used rather than lastPageEvent because it waits for the event to arrive.
        JSONObject info = pageData("showSelfInfo");
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
    }

    @Test
    public void restartStartsTheAppAnewAndEndsItsProcess() {
        WebHandler bridge = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.KILL_BACKGROUND_PROCESSES);
        // Index 3 is the SelfTakeUnit, by the order of MainActivity.onCreate.
        SelfTakeUnit unit = (SelfTakeUnit) activity.units.get(3);
        for (Runnable restart : new Runnable[]{bridge::restart, unit::restart}) {
            // ShadowProcess records the kill instead of ending the test process; clearing it lets
            // the second restart prove its own kill.
            ShadowProcess.clearKilledProcesses();
            restart.run();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void callPhoneCallsOnlyOnceCallPhoneIsGranted() {
        WebHandler bridge = launch();
        // Clears the activities started at launch, so only the call can count.
        shadowOf(activity).clearNextStartedActivities();
        bridge.callPhone("10086");
        assertNull(shadowOf(activity).getNextStartedActivity());
        String[] asked = {Manifest.permission.CALL_PHONE};
        // A refused and an empty result must both leave the call unmade, since MainActivity passes
        // only all-granted results on.
        activity.onRequestPermissionsResult(BaseUnit.PER_CALL, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(BaseUnit.PER_CALL, asked, new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once granted under PER_CALL, the waiting number is called.
        activity.onRequestPermissionsResult(BaseUnit.PER_CALL, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // With the permission already held, callPhone calls at once without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge.callPhone("10010");
        assertEquals("tel:10010", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void addContractOpensTheContactsAppOnThatContact() {
        launch().addContract("10086", "客服");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("10086", intent.getStringExtra("phone"));
        assertEquals("客服", intent.getStringExtra("name"));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        launch().copy("订单 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("订单 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareTellsThePageWhenItFails() throws Exception {
        launch().share("friend");
        // In the test environment the share fails, and the page gets show-share with the failure
        // text.
        assertTrue(awaitPageEvent("show-share").contains("无法分享"));
    }

    @Test
    public void takeVersionSendsTheVersionName() {
        launch().takeVersion();
        // The version name arrives as a quoted JavaScript string.
        assertEquals("receiveFromApp(\"showVersion\",\"1.0\")", lastPageEvent());
    }
}
