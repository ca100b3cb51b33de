// Stand-in for JPush's client SDK (not served by any registry): a custom push message.
package cn.jpush.android.api;

/**
 * Far fewer fields than the SDK's.
 */
public class CustomMessage {
    public String message;
    public String title;

    @Override
    public String toString() {
        return "CustomMessage{title=" + title + ", message=" + message + "}";
    }
}
