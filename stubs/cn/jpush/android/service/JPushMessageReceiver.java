// Stand-in for JPush's client SDK (not served by any registry): a push arrives as a broadcast with
// ACTION, its kind in extra "kind", and becomes the matching callback.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = "" + intent.getStringExtra("kind");
        // This stub fills only the notification's content and extras, and only a custom message's
        // text and title. The JPush SDK also fills fields such as the notification title and the
        // message ID.
        NotificationMessage notification = new NotificationMessage();
        notification.notificationContent = intent.getStringExtra("content");
        notification.notificationExtras = intent.getStringExtra("extras");
        switch (kind) {
            case "message":
                CustomMessage message = new CustomMessage();
                message.message = intent.getStringExtra("message");
                message.title = intent.getStringExtra("title");
                onMessage(context, message);
                break;
            case "arrived":
                onNotifyMessageArrived(context, notification);
                break;
            case "opened":
                onNotifyMessageOpened(context, notification);
                break;
            case "unshow":
                onNotifyMessageUnShow(context, notification);
                break;
            case "dismiss":
                onNotifyMessageDismiss(context, notification);
                break;
            case "register":
                onRegister(context, intent.getStringExtra("registration_id"));
                break;
            case "connected":
                onConnected(context, intent.getBooleanExtra("connected", true));
                break;
            default:
                break;
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean connected) {
    }
}
