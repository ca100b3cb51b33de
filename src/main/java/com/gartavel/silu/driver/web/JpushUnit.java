/*
 * Passes push events to the page. init, after the base permission check, registers two
 * non-exported receivers on the activity and sends the push registration ID to the page as
 * "showDeviceId". A "FORWARD_JPUSH_MESSAGE" broadcast becomes a "goPage" call built from the
 * extras it names, and an "INTERNET_JPUSH_MESSAGE" broadcast becomes a "showMessage" call with its
 * message and id.
 */
package com.gartavel.silu.driver.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class JpushUnit extends BaseUnit{

     private static String TAG="jpushunit";

    public JpushUnit(MainActivity activity, int index) {
        super(activity, index);
    }

    /**
     * 初始化
     *
     * @param bundle
     */
    public   void init( Bundle bundle){
        super.init(bundle);
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(activity, messageReceiver, new IntentFilter("INTERNET_JPUSH_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, forwardReceiver, new IntentFilter("FORWARD_JPUSH_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The ID is read once here and sent to the page as is, without a check for null or empty.
        String id=JPushInterface.getRegistrationID(this.context);

        Logger.i(TAG,id);
        activity.sendToClient("showDeviceId",id);


    }

    @Override
    public String[] showPermissons() {
        // An app-specific permission that checkPermissons looks for and requests if it has not
        // been granted.
        return new String[]{
                "com.gartavel.silu.driver.permission.JPUSH_MESSAGE"
        };
    }

    @Override
    public void onPermissonGrand(int requestCode) {

    }

    @Override
    public void onResum() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 跳转页面
     */
    BroadcastReceiver forwardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String,Object> parameters=new HashMap<>();
            // "fields" lists the extras to copy, separated by commas. For example "orderId,type"
            // gives {orderId: extra orderId, type: extra type}, and an empty entry such as the
            // middle one in "a,,b" is skipped.
            String fields = intent.getStringExtra("fields");
            if(fields!=null&&!"".equals(fields)){
                String[] f=fields.split(",");
                for(String field: f){
                    if(field!=null&&!"".equals(field)){
                        // A named extra that is absent is put as null.
                        parameters.put(field,intent.getStringExtra(field));
                    }
                }
            }
            // Sent even when no fields were given, with an empty map.
            activity.sendToClient("goPage",parameters);
        }
    };

    BroadcastReceiver   messageReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String,Object> parameters=new HashMap<>();

            // Both values are copied as strings, and a missing extra becomes null.
            parameters.put("message",intent.getStringExtra("message"));
            parameters.put("id",intent.getStringExtra("id"));
            activity.sendToClient("showMessage",parameters);
        }
    };
}
