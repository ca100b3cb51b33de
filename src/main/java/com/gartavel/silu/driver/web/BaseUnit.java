/*
 * Base for the feature units that MainActivity drives: each unit keeps the activity, uses it as
 * its Context, and gets a request code, indexOfParent, from its constructor. init runs
 * checkPermissons, which filters showPermissons() down to the permissions not yet granted. If any
 * remain, they are requested from the system under indexOfParent; otherwise onPermissonGrand is
 * called at once with that code. Subclasses supply the permission list and the grant, resume and
 * activity-result hooks, while showUploadMessage and showTip give them shared ways to report to
 * the page and to the user.
 */
package com.gartavel.silu.driver.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseUnit {

    protected MainActivity activity;

    protected Context context;

    private static String TAG = "BaseUnit";

    /**
     * Shared request codes that subclasses pass to startActivityForResult and to permission
     * requests, and later compare with == in their result handlers.
     */
    public static int PER_CALL=91;
    public static int PER_RESTART=92;
    public static int PER_CAMERA=93;
    public static int ARRAY_PHOTO=93;
    public static int CAMERA_PHOTO=94;
    public static int PER_READ=95;


    /**
     * Used as the request code for the runtime permission request in checkPermissons, and handed
     * to onPermissonGrand when nothing needs asking.
     */
    public int indexOfParent=0;

    private Toast mToast;

    /**
     * 初始化
     *
     * @param activity
     */

    public BaseUnit(MainActivity activity,int index){
        this.activity=activity;
        this.indexOfParent=index;
        this.context=activity;
        // One Toast is made up front and reused, so each showTip replaces the text of the same
        // toast instead of queueing new ones.
        mToast  = Toast.makeText(this.activity, "", Toast.LENGTH_SHORT);
    }


    public void init(Bundle bundle){
        Logger.d(TAG,"init");
        checkPermissons();
    }

    /**
     * An empty array from showPermissons leaves the list empty, so the unit goes straight to
     * onPermissonGrand(indexOfParent).
     */
    public void checkPermissons() {
        String[] requested = showPermissons();
        List<String> mPermissionList = new ArrayList<>();
        Logger.i(TAG, this + " == 权限   " + mPermissionList);
        for (String permission : requested) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        Logger.d(TAG, "" + mPermissionList);
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            // The grant result comes back through the activity, not through this method, so
            // onPermissonGrand is not called on this branch.
            ActivityCompat.requestPermissions(activity,permissions, indexOfParent);
        } else {

            onPermissonGrand(indexOfParent);
        }
    }

    /**
     * Tells the page, as "showUpload", how the upload for key ended when it gave no path.
     */
    protected void showUploadMessage(String key, Object code, Object message){
        Map<String,Object> para=new HashMap<>();
        para.put("key",key);
        para.put("code",code);
        para.put("message",message);
        activity.sendToClient("showUpload",para);
    }

    public void showTip(String message){
        mToast.setText(message);
        mToast.show();
    }

    /**
     * Subclasses return the permissions that init must check; an empty array means none.
     */
    public abstract String[]   showPermissons();
    public abstract void   onPermissonGrand(int requestCode);
    public abstract void   onResum();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);


}
