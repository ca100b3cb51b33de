// Stand-in for JPush's client SDK (not served by any registry): a notification push.
package cn.jpush.android.api;

/**
 * Only two of the SDK's fields.
 */
public class NotificationMessage {
    public String notificationContent;
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{content=" + notificationContent + ", extras=" + notificationExtras + "}";
    }
}
