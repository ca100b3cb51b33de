/*
 * Hosts the WebView whose page calls the WebHandler registered as android, and five units that do
 * device work; the units answer the page through sendToClient. Permission results, activity
 * results and resumes are passed to every unit in list order, whatever the request code, so each
 * unit must skip codes that are not its own.
 */
package com.gartavel.silu.driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

import com.gartavel.silu.driver.web.BaseUnit;
import com.gartavel.silu.driver.web.FileUnit;
import com.gartavel.silu.driver.web.ImageUnit;
import com.gartavel.silu.driver.web.JpushUnit;
import com.gartavel.silu.driver.web.LocationService;
import com.gartavel.silu.driver.web.SelfTakeUnit;
import com.gartavel.silu.driver.web.TtsUnit;
import com.gartavel.silu.driver.web.WebHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the driver's web app and hosts the units that do the device work for it.
 */
public class MainActivity extends ComponentActivity {

    private static String TAG = "main";

    public WebView webView;

    public WebHandler webHandler;

    /**
     * Tests fetch the SelfTakeUnit as units.get(3), so the order of the adds matters.
     */
    public List<BaseUnit> units = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webHandler = new WebHandler(this, webView);
        // Added before loadUrl because a WebView exposes an interface only to pages loaded after
        // the interface is added.
        webView.addJavascriptInterface(webHandler, "android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_url));

        // Each unit's index is its permission request code: keep them clear of BaseUnit's 91 to 95.
        units.add(new FileUnit(this, 1));
        units.add(new ImageUnit(this, 2));
        units.add(new JpushUnit(this, 3));
        units.add(new SelfTakeUnit(this, 4));
        units.add(new TtsUnit(this, 5));
        for (BaseUnit unit : units) {
            unit.init(savedInstanceState);
        }
        startService(new Intent(this, LocationService.class));
    }

    /**
     * Hands an event to the page as receiveFromApp(name, data), data being JSON.
     */
    public void sendToClient(String name, Object data) {
        Object json = JSONObject.wrap(data);
        // Strings become a quoted JavaScript string; maps, lists, numbers and booleans become
        // their JSON text. Example: sendToClient("showVersion", "1.0") gives
        // receiveFromApp("showVersion","1.0").
        String arg = json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        String script = "receiveFromApp(" + JSONObject.quote(name) + "," + arg + ")";
        Logger.d(TAG, script);
        // evaluateJavascript needs the UI thread; runOnUiThread runs it at once when already there
        // and posts it from any other thread.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty array, as from a cancelled request, counts as refused, and one refusal among
        // several permissions refuses them all; in that case the units hear nothing.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }
        for (BaseUnit unit : units) {
            unit.onPermissonGrand(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (BaseUnit unit : units) {
            unit.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BaseUnit unit : units) {
            unit.onResum();
        }
    }
}
