/*
 * Tests the update flow that the bridge's updateApp starts. A MockWebServer serves a small APK,
 * and each test clicks a button on the confirm dialog. The result is read from the install Intent,
 * the downloaded file, the server's request log or a toast. The download finishes off the main
 * thread, so the tests poll, idling the main looper, for up to 200 × 50 ms = 10 s.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gartavel.silu.driver.web.WebHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

public class UpdateTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Compared byte for byte with the file the download writes.
     */
    private final byte[] apk = {'P', 'K', 3, 4, 9, 9};
    private MockWebServer server;

    @Before
    public void serveApk() throws Exception {
        server = new MockWebServer();
        // The download asks twice: once for the length, once for the bytes.
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        }
        server.start();
        // As on a device, Downloads lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The page calls the bridge on a thread of its own. */
    private AlertDialog askToUpdate() throws InterruptedException {
        WebHandler bridge = launch();
        // join waits for updateApp to return on its own thread; idling afterwards runs whatever it
        // posted to the main thread, such as the dialog.
        Thread page = new Thread(() -> bridge.updateApp(server.url("/driver.apk").toString()));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("程序更新提示", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void upgradeDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // Confirming starts the download; one idle is enough for the progress dialog to show.
        askToUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent install = new Intent();
        // Stops early once an ACTION_VIEW start is seen; a null from getNextStartedActivity keeps
        // the previous intent, so no start yet just means another round.
        for (int i = 0; i < 200 && !Intent.ACTION_VIEW.equals(install.getAction()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            install = started == null ? install : started;
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The MIME type that opens the system package installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "driver.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The install URI's last segment must match, so the installer gets the same file whose
        // bytes were checked above.
        assertEquals(downloaded.getName(), install.getData().getLastPathSegment());
    }

    @Test
    public void cancelDownloadsNothing() throws Exception {
        AlertDialog dialog = askToUpdate();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A null after waiting 300 ms shows that no request reached the server once the dialog was
        // cancelled.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aFailedDownloadClosesTheProgressAndSaysSo() throws Exception {
        AlertDialog dialog = askToUpdate();
        // Stopping the server before confirming makes the download fail to connect.
        server.shutdown();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Taken right after the click, without idling, as the dialog whose closing is checked at
        // the end.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for any toast at all; the prefix is checked after the loop.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        assertFalse(progress.isShowing());
    }
}
