/*
 * Bridges JavaScript in the WebView to native features. Each @JavascriptInterface method is
 * callable from page script. Most of them find units of a given type in context.units and forward
 * the call. Answers go back asynchronously through context.sendToClient under an event name such
 * as "showDeviceId" or "showVersion". The bridge methods run on a WebView background thread, so UI
 * work such as dialogs is posted to the UI thread. share and bmpToByteArray carry no annotation
 * and are reachable only from Java.
 */
package com.gartavel.silu.driver.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;
import com.gartavel.silu.driver.MapActivity;
import com.gartavel.silu.driver.R;
import com.gartavel.silu.driver.utils.AppUtils;
import com.gartavel.silu.driver.utils.CAECP_DownloadFile;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebHandler {
    private static String TAG = "webhandler";
    private static String APP_ID = "";
    private static final int THUMB_SIZE = 150;
    private MainActivity context;
    private WebView webView;
    /**
     * Holds the progress dialog of the latest upgrade download; a new one replaces it each time
     * the upgrade button is pressed.
     */
    ProgressDialog m_pDialog = null;

    public WebHandler(MainActivity context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void test(String str) {
        Logger.d("webhandle", "test=====" + str);
    }

    @JavascriptInterface
    public void test2(String str) {
        Logger.d("webhandle", "test=====" + str);
    }

    @JavascriptInterface
    public void speek(String msg) {
        // Every TtsUnit in the list speaks, so two registered units would speak the message twice.
        for (BaseUnit baseUnit : context.units) {
            if (baseUnit instanceof TtsUnit) {
                ((TtsUnit) baseUnit).speek(msg);
            }
        }
    }

    @JavascriptInterface
    public void takeDeviceId() {
        // The JPush registration id is sent to the page as is, even when it is empty.
        String id = JPushInterface.getRegistrationID(context);
        Logger.i("jpushunit", id);
        context.sendToClient("showDeviceId", id);
    }

    @JavascriptInterface
    public void takeSelfPhone() {
        for (BaseUnit baseUnit : context.units) {
            // checkPermissons runs the permission flow, and once granted it reaches
            // doTakeSelfPhone through the unit's request code.
            if (baseUnit instanceof SelfTakeUnit) {
                ((SelfTakeUnit) baseUnit).checkPermissons();
            }
        }
    }

    @JavascriptInterface
    public void takeSelfInfo() {
        for (BaseUnit baseUnit : context.units) {
            if (baseUnit instanceof SelfTakeUnit) {
                ((SelfTakeUnit) baseUnit).doTakeSelfInfo();
            }
        }
    }

    @JavascriptInterface
    public void takeCurrentLocation() {
        // Each value is sent under a descriptive key and again under a one-letter key, for example
        // latitude under both "latitude" and "t"; the address has only its long key.
        ILocationReceive receive = new ILocationReceive() {
            @Override
            public void onReceived(AMapLocation aMapLocation) {
                Map<String, Object> map = new HashMap<>();
                map.put("latitude", aMapLocation.getLatitude());
                map.put("t", aMapLocation.getLatitude());
                map.put("longitude", aMapLocation.getLongitude());
                map.put("u", aMapLocation.getLongitude());
                map.put("province", aMapLocation.getProvince());
                map.put("d", aMapLocation.getProvince());
                map.put("city", aMapLocation.getCity());
                map.put("e", aMapLocation.getCity());
                map.put("district", aMapLocation.getDistrict());
                map.put("f", aMapLocation.getDistrict());
                map.put("district", aMapLocation.getDistrict());
                map.put("address", aMapLocation.getAddress());
                map.put("street", aMapLocation.getStreet());
                map.put("l", aMapLocation.getStreet());
                map.put("streetNum", aMapLocation.getStreetNum());
                map.put("n", aMapLocation.getStreetNum());
                map.put("adCode", aMapLocation.getAdCode());
                map.put("h", aMapLocation.getAdCode());
                context.sendToClient("showCurrentlocation", map);

            }
        };
        // The finder is not stored here; the location reaches the page only through the receive
        // callback.
        new LocationFinder(context, receive);
    }

    @JavascriptInterface
    public void restart() {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the relaunch is started outside a normal activity flow.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        // The relaunch intent is handed to the system before the process is killed, so
        // MainActivity starts again in a new process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @JavascriptInterface
    public void chooseImage(String callback, String category) {
        try {
            // Exceptions are caught and logged, so a failing unit does not propagate into the
            // calling script.
            for (BaseUnit baseUnit : context.units) {
                if (baseUnit instanceof ImageUnit) {
                    ((ImageUnit) baseUnit).chooseImage(callback, category);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "" + e);
        }
    }

    @JavascriptInterface
    public void takeCamera(String callback, String category) {
        try {
            for (BaseUnit baseUnit : context.units) {
                if (baseUnit instanceof ImageUnit) {
                    ((ImageUnit) baseUnit).takeCamera(callback, category);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "" + e);
        }
    }

    @JavascriptInterface
    public void callPhone(String phone) {
        try {
            for (BaseUnit baseUnit : context.units) {
                if (baseUnit instanceof SelfTakeUnit) {
                    ((SelfTakeUnit) baseUnit).callPhone(phone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "" + e);
        }
    }

    @JavascriptInterface
    public void addContract(String phone, String name) {
        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        intent.setType("vnd.android.cursor.dir/person");
        // Each setType replaces the previous type, so only the raw_contact type is kept.
        intent.setType("vnd.android.cursor.dir/contact");
        intent.setType("vnd.android.cursor.dir/raw_contact");
        intent.putExtra("name", name);//联系人姓名
        intent.putExtra("phone", phone);//联系人电话
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void copy(String msg) {
        // The label "simple text" is only a description of the clip; the pasted content is msg.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", msg);
        clipboardManager.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void searchPoi(String keyword) {
        Intent intent = new Intent(context, MapActivity.class);
        // The keyword reaches MapActivity as the "type" extra.
        intent.putExtra("type", keyword);
        context.startActivity(intent);
    }

    public void share(String scene) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
            api.registerApp(APP_ID);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://www.baidu.com";
            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = "标题";
            msg.description = "描述";
            // The thumbnail is downloaded on the calling thread, which must therefore not be the
            // UI thread.
            URL fileUrl = new URL("http://weixin.qq.com/zh_CN/htmledition/images/weixin/weixin_logo20f761.png");
            InputStream thumbStream = fileUrl.openStream();
            Bitmap thumb = BitmapFactory.decodeStream(thumbStream);
            thumbStream.close();
            // The thumbnail is scaled to 150×150 and the full-size bitmap is recycled right away;
            // the scaled one is recycled inside bmpToByteArray.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            thumb.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id that tags this
            // request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Only "friend" sends to a chat session; any other value, including null, posts to the
            // timeline.
            if ("friend".equals(scene)) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            api.sendReq(req);
        } catch (Exception e) {
            // Any failure, whether network, decoding or SDK, is reported to the page under
            // "show-share" instead of being thrown.
            context.sendToClient("show-share", "无法分享 " + e);
        }
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 100; the bitmap is recycled only after compression, since recycling
        // first would leave nothing to encode.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, and the bytes were copied out above.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @JavascriptInterface
    public void updateApp(String app_url) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("检测到有新版本发布,是否进行下载升级?");
            builder.setTitle("程序更新提示");
            builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    m_pDialog = new ProgressDialog(context);
                    m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    m_pDialog.setTitle("程序升级中");
                    m_pDialog.setMessage("正在下载最新版的应用,请等候…");
                    m_pDialog.setIcon(R.drawable.ic_launcher_background);
                    // The progress is set before show; the download class receives the dialog and
                    // is left to update it.
                    m_pDialog.setProgress(100);
                    m_pDialog.setIndeterminate(false);
                    m_pDialog.setCancelable(true);
                    m_pDialog.show();
                    CAECP_DownloadFile downloadfile = new CAECP_DownloadFile(m_pDialog, context);
                    // The download is given the URL from the page unchanged.
                    downloadfile.execute(app_url);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // The dialog is built on the bridge thread but has to be shown on the UI thread.
            context.runOnUiThread(() -> builder.create().show());
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        }

    }

    @JavascriptInterface
    public void takeVersion() {
        String versionName = AppUtils.getVersionName(context);
        Logger.d(TAG, versionName);
        context.sendToClient("showVersion", versionName);
    }
}
