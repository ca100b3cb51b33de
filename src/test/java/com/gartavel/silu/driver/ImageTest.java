/*
 * Drives image picking, camera capture and upload against a local MockWebServer, one server per
 * test. Each flow is played by asking through the bridge, granting the recorded permission
 * request, answering the started activity with onActivityResult, then reading the showUpload event
 * the page gets. It also checks Uri2PathUtil's content: lookup against a stub provider, and the
 * chooser that the page's file inputs open through the WebChromeClient.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.gartavel.silu.driver.utils.Uri2PathUtil;
import com.gartavel.silu.driver.web.BaseUnit;
import com.gartavel.silu.driver.web.ImageUnit2;
import com.gartavel.silu.driver.web.WebHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ImageTest extends AppTest {

    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Grants whatever the last request asked for after checking its request code, then reports
     * every result as 0, which is PERMISSION_GRANTED, so MainActivity passes the code on to the
     * units.
     */
    private String[] grant(int requestCode) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        activity.onRequestPermissionsResult(requestCode, asked, results);
        return asked;
    }

    @Test
    public void chooseImageAsksForStorageThenUploadsThePickedImage() throws Exception {
        // The upload answer is JSON; the page gets its code as code and its message as path.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"/files/a.jpg\"}"));
        WebHandler bridge = launch();
        bridge.chooseImage("avatar", server.url("/upload").toString());
        grant(BaseUnit.PER_READ);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A three-byte temp file handed back as a file: Uri; its name must reappear as the
        // upload's filename.
        File image = File.createTempFile("picked", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        JSONObject answer = pageData("showUpload");
        assertEquals("avatar", answer.getString("key"));
        assertEquals("/files/a.jpg", answer.getString("path"));
        assertEquals(200, answer.getInt("code"));
        // takeRequest returns the request the upload made; its multipart part is named upload and
        // carries the file's own name.
        RecordedRequest request = server.takeRequest();
        assertEquals("/upload", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"upload\"; filename=\"" + image.getName() + "\""));
    }

    @Test
    public void takeCameraAsksForCameraThenUploadsThePhotoOrTellsOfTheCancel() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"/files/b.png\"}"));
        WebHandler bridge = launch();
        bridge.takeCamera("licence", server.url("/upload").toString());
        // The camera request is checked by membership, since it may ask for more permissions than
        // CAMERA.
        assertTrue(java.util.Arrays.asList(grant(BaseUnit.PER_CAMERA)).contains(Manifest.permission.CAMERA));
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());

        // The photo arrives as a bitmap in the data extra, as ACTION_IMAGE_CAPTURE returns it
        // without EXTRA_OUTPUT.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(shot.requestCode, Activity.RESULT_OK, photo);
        assertEquals("/files/b.png", pageData("showUpload").getString("path"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"upload\""));

        // A cancel tells the page with code 205 and the same key.
        activity.onActivityResult(shot.requestCode, Activity.RESULT_CANCELED, null);
        JSONObject cancel = pageData("showUpload");
        assertEquals(205, cancel.getInt("code"));
        assertEquals("licence", cancel.getString("key"));
    }

    @Test
    public void anAnswerWithAnotherCodeOrAFailedUploadIsToldToThePage() throws Exception {
        // The first answer is JSON with code 500; the second fails at the HTTP level with 502. The
        // page must see code 500 both times, with the server's message or the client's failure
        // text.
        server.enqueue(new MockResponse().setBody("{\"code\":500,\"message\":\"full\"}"));
        server.enqueue(new MockResponse().setResponseCode(502));
        // Permissions are granted before launch, so no grant step is played and the result is sent
        // straight under ARRAY_PHOTO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebHandler bridge = launch();
        File image = File.createTempFile("picked", ".jpg");
        for (String told : new String[]{"full", "Unexpected code"}) {
            bridge.takeDeviceId(); // the page's last event is no showUpload before each upload
            bridge.chooseImage("avatar", server.url("/upload").toString());
            activity.onActivityResult(BaseUnit.ARRAY_PHOTO, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            JSONObject answer = pageData("showUpload");
            assertEquals("avatar", answer.getString("key"));
            assertEquals(500, answer.getInt("code"));
            assertTrue(answer.getString("message").contains(told));
        }
    }

    @Test
    public void theSecondImageUnitOpensThePickerAndTheCameraWhileTheAppRuns() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":500,\"message\":\"full\"}"));
        launch();
        // Built directly with index 6, this unit is not in activity.units, yet the result given to
        // the activity must still reach it.
        ImageUnit2 unit = new ImageUnit2(activity, 6);
        unit.chooseImage("avatar", server.url("/upload").toString());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = File.createTempFile("picked", ".jpg");
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals("full", pageData("showUpload").getString("message"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The looper is idled before checking, so a start posted to the UI thread is seen too.
        unit.takeCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Stub provider whose query answers one row with a fixed path; the other operations do
     * nothing.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row has one value, so it fits only a one-column projection such as
            // Uri2PathUtil's.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/1.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContentUriGivesTheMediaStoreDataColumn() {
        Robolectric.buildContentProvider(MediaProvider.class).create("media.test");
        assertEquals("/sdcard/DCIM/1.jpg", Uri2PathUtil.getRealPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("content://media.test/images/1")));
        // An http Uri is neither file nor content, so there is no path.
        assertNull(Uri2PathUtil.getRealPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("http://host/1.jpg")));
    }

    @Test
    public void fileInputsGetTheChosenFileThePhotoOrNothing() {
        launch();
        // A camera app is made to resolve ACTION_IMAGE_CAPTURE, so the chooser can offer a camera
        // intent.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Shot";
        cameraApp.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, cameraApp);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // given holds the last value the file input received; null means it was given nothing.
        Uri[][] given = new Uri[1][];
        ValueCallback<Uri[]> input = value -> given[0] = value;

        // First pass: a picked content Uri comes back to the input as a one-element array.
        assertTrue(chrome.onShowFileChooser(activity.webView, input, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri chosen = Uri.parse("content://media/external/images/1");
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[]{chosen}, given[0]);

        chrome.onShowFileChooser(activity.webView, input, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Second pass: with no data in the result, the input gets the photo Uri the camera intent
        // was told to write to.
        Intent[] camera = (Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri photo = camera[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), given[0][0].getPath());

        // Third pass: a cancel gives the input null; the earlier chooser's request code is reused,
        // so that code must be the same each time.
        chrome.onShowFileChooser(activity.webView, input, null);
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(given[0]);
    }
}
