/*
 * Runs a foreground service that keeps location tracking alive and fires a repeating wake-up
 * broadcast. onStartCommand builds one LocationFinder per service instance. It then schedules an
 * alarm that broadcasts the "PrintPlugin.LocationReceiver" action to this package every 3 seconds,
 * and posts the ongoing notification. onDestroy undoes this in reverse: it stops the finder,
 * releases any wake lock and cancels the alarm by rebuilding an identical PendingIntent.
 */
package com.gartavel.silu.driver.web;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.R;

import java.util.Calendar;
import java.util.TimeZone;

public class LocationService extends Service {

    private static String TAG = "location-service";
    private final int PID = android.os.Process.myPid();
    /**
     * Created lazily in onStartCommand; a non-null value marks this instance as already set up, so
     * repeated start commands do nothing more.
     */
    private LocationFinder locationFinder;
    /**
     * Released and cleared in onDestroy only when it has been set.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "启动service=" + locationFinder + "=");
        // Start commands can arrive many times, including system restarts after START_STICKY; this
        // check keeps a single finder, a single alarm and a single notification per instance.
        if (locationFinder == null) {
            locationFinder = new LocationFinder(this);
            Logger.i(TAG, "已启动" + locationFinder + "=");
            init();
            showForegroundNotification();
        }
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // redelivered intent may be null, which this method never reads.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel("notification_location", "定位通知", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("定位通知");
            // 是否绕过免打扰模式
            mChannel.canBypassDnd();
            // 绕过免打扰模式
            mChannel.setBypassDnd(true);
            // 是否显示角标
            mChannel.canShowBadge();
            // 显示角标
            mChannel.setShowBadge(true);
            // 不播放声音
            mChannel.setSound(null, null);
            // 开启指示灯
            mChannel.enableLights(true);
            // 指示灯颜色
            mChannel.setLightColor(Color.RED);
            // 开启振动
            mChannel.enableVibration(true);
            // 振动模式
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // 注册该频道
            manager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_location");
        Intent nfIntent = new Intent(this, LocationActivity.class);
        // Tapping the notification opens LocationActivity; request code 11 and flags 0 identify
        // this PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 11, nfIntent, 0);
        Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentIntent(pendingIntent)
                .setTicker("Nature")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("定位服务进行中")
                .setContentIntent(pendingIntent)
                .setContentText("请不要关闭")
                .build();
        // Promoting the service to the foreground with notification id 1 keeps it running while in
        // the background; notify reposts the same id, so only one entry is shown.
        startForeground(1, notification);
        manager.notify(1, notification);
    }

    private void init() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The calendar is computed here, but the alarm below is based on
        // System.currentTimeMillis() directly.
        calendar.add(Calendar.SECOND, 1);
        Intent intent = new Intent("PrintPlugin.LocationReceiver");
        // Limiting the broadcast to this package keeps other apps' receivers from getting it.
        intent.setPackage(getPackageName());
        // Request code 0 and flags 0 must stay equal to those in onDestroy, or am.cancel there
        // will not match this PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        // First trigger is now, then every 3000 ms; RTC_WAKEUP wakes the device for each
        // broadcast, and since API 19 repeating alarms may be delivered inexactly.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, pi);// Intent为上面创建的
        Logger.d(TAG, "设置屏幕唤醒");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.e(TAG, "onDestroy: ");
        if (locationFinder != null) {
            locationFinder.stop();
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent("intent_alarm_log");
            // setAction replaces the action given to the constructor, so this intent matches the
            // one scheduled in init and the cancel finds it.
            intent.setAction("PrintPlugin.LocationReceiver");
            intent.setPackage(getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
            am.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
