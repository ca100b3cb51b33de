/*
 * Feeds pushes to the app's receiver and speech requests to the bridge, then checks what the page
 * got and what TextToSpeech spoke. push() builds the broadcast the JPush stub's receiver decodes
 * and drains the main looper so handling finishes first. spoken() completes the speech engine's
 * init, which the synthesizer stub waits for before speaking queued text.
 */
package com.gartavel.silu.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import cn.jpush.android.service.JPushMessageReceiver;

public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The package limits delivery to this app's receivers; idling runs onReceive and anything it
     * posts before the test asserts.
     */
    private void push(Intent extras) {
        app.sendBroadcast(extras.setAction(JPushMessageReceiver.ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String spoken() {
        // Takes the most recently created TextToSpeech, so this assumes the synthesizer that spoke
        // was the last one made.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is fired by hand: until it reports SUCCESS the stub keeps text pending, and it
        // speaks that text here.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getLastSpokenText();
    }

    @Test
    public void speekSpeaksThePagesText() {
        launch().speek("前方到站");
        assertEquals("前方到站", spoken());
    }

    @Test
    public void aCustomMessageReachesThePageAndIsSpoken() throws Exception {
        launch();
        // The push's title becomes the page's id: title "42" arrives as id "42", while the message
        // text is both shown and spoken.
        push(new Intent().putExtra("kind", "message").putExtra("message", "新订单，加价10%").putExtra("title", "42"));
        JSONObject message = pageData("showMessage");
        assertEquals("新订单，加价10%", message.getString("message"));
        assertEquals("42", message.getString("id"));
        assertEquals("新订单，加价10%", spoken());
    }

    @Test
    public void anOpenedNotificationTakesThePageToItsFields() throws Exception {
        launch();
        push(new Intent().putExtra("kind", "opened").putExtra("extras", "{\"orderId\":\"7\",\"type\":\"pick\"}"));
        JSONObject page = pageData("goPage");
        assertEquals("7", page.getString("orderId"));
        assertEquals("pick", page.getString("type"));

        // Extras that are not JSON still send goPage, now with an empty object.
        push(new Intent().putExtra("kind", "opened").putExtra("extras", "not json"));
        assertEquals("receiveFromApp(\"goPage\",{})", lastPageEvent());
    }
}
