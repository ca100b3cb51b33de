/*
 * Base for the Robolectric tests: launch runs MainActivity through start-up and returns the
 * WebHandler the page sees as android, and the other helpers read what the activity evaluates in
 * the WebView, so launch must come first.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gartavel.silu.driver.web.WebHandler;

import org.json.JSONObject;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and reads what the page is given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;

    protected WebHandler launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebHandler) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    protected String lastPageEvent() {
        // Idling runs the scripts sendToClient posted to the UI thread; only the last one is kept.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Waits for work on other threads until the page is given the named event. */
    protected String awaitPageEvent(String name) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about ten seconds; the quote after the name keeps show from
        // matching showUpload.
        for (int i = 0; i < 200; i++) {
            String event = lastPageEvent();
            if (event != null && event.startsWith("receiveFromApp(\"" + name + "\"")) {
                return event;
            }
            Thread.sleep(50);
        }
        fail("the page was not given " + name + "; last: " + lastPageEvent());
        return null;
    }

    /** The JSON object given with the named event. */
    protected JSONObject pageData(String name) throws Exception {
        String event = awaitPageEvent(name);
        // From receiveFromApp("showSelfInfo",{...}) it keeps what follows the first comma, less
        // the final parenthesis.
        return new JSONObject(event.substring(event.indexOf(',') + 1, event.length() - 1));
    }
}
