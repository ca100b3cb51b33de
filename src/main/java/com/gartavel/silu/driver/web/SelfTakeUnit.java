/*
 * Gives the web page access to phone features: the device's own line number, brand and model,
 * placing a call and restarting the app. Dangerous actions check their permission with
 * EasyPermissions first. If the permission is missing they request it under a request code, and
 * onPermissonGrand later maps that code back to the matching do* method. Results go back to the
 * page through activity.sendToClient.
 */
package com.gartavel.silu.driver.web;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;

import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class SelfTakeUnit extends BaseUnit {
    private static String TAG = "selfTake";
    /**
     * Holds the number from the last callPhone call, so the call can still be placed after the
     * asynchronous permission grant.
     */
    private String lastPhone = "";
    public SelfTakeUnit(MainActivity context, int i) {
        super(context, i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String[] showPermissons() {
        // Both phone-state permissions are needed to read the line number in doTakeSelfPhone.
        return new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_PHONE_NUMBERS};
    }

    @Override
    public void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Logger.d(TAG,"厂家"+Build.BRAND);
        Logger.d(TAG,Build.MODEL);
    }

    @Override
    public void onPermissonGrand(int requestCode) {
        // Each request code leads back to the action that asked for it: indexOfParent reads the
        // phone number, PER_CALL dials lastPhone, and PER_RESTART restarts.
        if(requestCode == indexOfParent){
            doTakeSelfPhone();
        }else if(requestCode == PER_CALL){
            doCallPhone(lastPhone);
        }else if(requestCode == PER_RESTART){
            doRestart();
        }
    }

    public void doTakeSelfPhone(){
        String phone = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // May return null or an empty string when the SIM does not expose its number; a
            // SecurityException or other failure is caught and logged, leaving phone null.
            phone = telephonyManager.getLine1Number();
            Logger.d(TAG,phone+"-----phone");
        }catch (Exception e){
            Logger.d(TAG,e+"-----phone");
            e.printStackTrace();
        }
        // Only a null number is suppressed; an empty string is still sent to the page.
        if(phone != null){
            activity.sendToClient("showSelfPhone",phone);
        }
    }

    public void doTakeSelfInfo(){
        Map<String,String> map = new HashMap<>();
        // Concatenating with "" turns a null field into the text "null" instead of storing null.
        map.put("brand",""+Build.BRAND);
        map.put("model",""+Build.MODEL);
        activity.sendToClient("showSelfInfo",map);
    }

    @Override
    public void onResum() {

    }

    public void callPhone(String phone){
        lastPhone = phone;
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if(EasyPermissions.hasPermissions(activity, permissions)){
            doCallPhone(phone);
        }else{
            EasyPermissions.requestPermissions(activity, "通过过程需要用到通话权限", PER_CALL, permissions);
        }
    }

    private void doCallPhone(String phone){
        // ACTION_CALL dials at once without showing the dialer, which is why CALL_PHONE must be
        // granted first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }

    public void restart(){
        String[] permissions = {Manifest.permission.KILL_BACKGROUND_PROCESSES};
        if(EasyPermissions.hasPermissions(activity, permissions)){
            doRestart();
        }else{
            EasyPermissions.requestPermissions(activity, "重启权限", PER_RESTART, permissions);
        }
    }

    private void doRestart(){
        // Ends in WebHandler.restart, which relaunches MainActivity and kills this process.
        activity.webHandler.restart();
    }
}
