/*
 * Broadcast receiver that logs each action it gets and, for the action
 * "PrintPlugin.LocationReceiver", briefly wakes the device and brightens the screen.
 */
package com.gartavel.silu.driver.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.gartavel.silu.driver.Logger;

//锁屏广播
public class LocationReceiver extends BroadcastReceiver {
    private  static final  String TAG="locationreceiver";
    public LocationReceiver() {
        Logger.d(TAG,"注册");
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        Logger.d(TAG,"onReceive:收到了锁屏消息 "+action);
        if(action.equals("PrintPlugin.LocationReceiver")){
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Releasing it
            // right away means no lock stays held, so the screen then follows its usual timeout.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
            wakeLock.acquire();
            wakeLock.release();
        }
    }
}
