/*
 * Lets the page pick a gallery image or take a camera photo and uploads it to a server URL.
 * chooseImage and takeCamera store the page's key and URL in fields, check storage (and camera)
 * permissions with EasyPermissions, and either start the pick or capture at once or request the
 * permissions. onActivityResult, forwarded by the activity, turns the result into a file, builds a
 * multipart body and uploads it on a new thread. The outcome is reported to the page as
 * "showUpload".
 */
package com.gartavel.silu.driver.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;
import com.gartavel.silu.driver.utils.Uri2PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ImageUnit extends BaseUnit{

    private static String TAG="image-unit";

    /**
     * Key and URL of the latest chooseImage or takeCamera call, read again when its result
     * arrives; a newer call overwrites them.
     */
    private  String  lastKey="";
    private String lastServerUrl="";

    private ActivityResultLauncher<Intent>  chooseImageLauncher =null;

    public ImageUnit(MainActivity activity, int index) {
        super(activity, index);
    }

    /**
     * 初始化
     *
     * @param bundle
     */
    public   void init( Bundle bundle){
        super.init(bundle);

    }

    @Override
    public String[] showPermissons() {
        return new String[0];
    }

    @Override
    public void onPermissonGrand(int requestCode) {
        // For PER_READ this starts the same gallery pick as chooseImage, and for PER_CAMERA the
        // same capture as takeCamera, still using the stored key and URL. Other codes, including
        // the indexOfParent that BaseUnit.init passes, do nothing.
        if(requestCode==PER_READ){
            Intent intent= new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            activity.startActivityForResult(intent,ARRAY_PHOTO);
        } else if(requestCode==PER_CAMERA){
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            activity.startActivityForResult(intent,CAMERA_PHOTO);
        }
    }

    @Override
    public void onResum() {

    }

    /**
     * 相册请求
     */
    public void chooseImage(String key,String serverUrl) {

        Logger.d(TAG,key+" --- "+serverUrl);

        this.lastKey=key;
        this.lastServerUrl = serverUrl;
        // Both storage permissions must already be granted for the pick to start right away.
        String[] perms = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            activity.startActivityForResult(intent, ARRAY_PHOTO);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(activity, "拍照过程需要用到相机权限", PER_READ, perms);
        }
    }


    /**
     *相机
     */
    public    void  takeCamera(String key,String serverUrl){
        this.lastKey=key;
        this.lastServerUrl = serverUrl;
        // The camera path also requires CAMERA, and its request uses PER_CAMERA.
        String[] perms = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE","android.permission.CAMERA"};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            activity.startActivityForResult(intent,CAMERA_PHOTO);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(activity, "拍照过程需要用到相机权限", PER_CAMERA, perms);
        }

    }

    /**
     * This uses a blocking execute, so it must run off the main thread. A JSON "code" of 200
     * reaches the page with "message" as the path, another code with its "message". A non-2xx
     * response, a network or parse error reaches it as code 500.
     */
    private  void  uploadFile(File file,String key,String serverUrl,RequestBody formBody){
        Logger.d(TAG,file+" ");
        // A new client is made for each upload, so no connection pool is shared between uploads.
        OkHttpClient client = new OkHttpClient();
        //设置请求的头、传入lianjie
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(serverUrl)
                .post(formBody)
                .build();
        try {
            Response response = client.newCall(request).execute();//发送请求
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);
            String responseStr = response.body().string();
            JSONObject json=  new JSONObject(responseStr);
            // getInt throws if "code" is missing or not numeric; the catch below then reports that
            // as code 500.
            if(200==json.getInt("code")){
                Map<String,Object> para=new HashMap<>();
                para.put("key",key);
                para.put("path",json.get("message"));
                para.put("code",json.get("code"));
                activity.sendToClient("showUpload",para);
            }else{
                showUploadMessage(key,json.get("code"),json.get("message"));
            }
        } catch (Exception e) {
            Logger.d(TAG,e+"");
            e.printStackTrace();
            showUploadMessage(key,500,e+"");
        }
    }


    /**
     * @param requestcode
     * @param resultcode
     * @param data
     */
    public void onActivityResult(int requestcode, int resultcode,Intent data){
        // Gallery result: a missing Intent or data URI returns without telling the page, unlike
        // the camera cancel below, which sends code 205.
        if(requestcode==ARRAY_PHOTO){
            //从相册选择
            if (data == null || data.getData() == null) {
                return;
            }
            Uri selectedImage = data.getData();
            Logger.d(TAG,selectedImage+"");
            try {
                //OI文件get真实路径
                if(Uri2PathUtil.getRealPathFromUri(activity,selectedImage)!=null) {
                    File file = new File(Uri2PathUtil.getRealPathFromUri(activity, selectedImage));
                    Logger.d(TAG,file+" ==file");
                    // The file is sent as multipart field "upload", under its own name.
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("upload", file.getName(),
                                    RequestBody.create(MediaType.parse("multipart/form-data"), file))
                            .build();
                    Logger.d(TAG,formBody+"");
                    // uploadFile blocks on the network, so it runs off the caller's thread. The
                    // thread reads lastKey and lastServerUrl when it runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadFile(file,lastKey,lastServerUrl,formBody);
                        }
                    }).start();


                }else{
                    Logger.d(TAG,selectedImage+"获取文件失败");
                }
            } catch (Exception e) {
                Logger.d(TAG,e+" ====");
            }
        }else if (requestcode==CAMERA_PHOTO) {
            // Without EXTRA_OUTPUT the capture app returns only a small preview Bitmap in the
            // "data" extra, and that is what gets saved and uploaded.
            if (data != null && data.getExtras() != null) {
                //从相机返回的数据
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                System.out.println("获取图像成功");
                File file =savePhoto(bitmap);
                try {
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("upload", file.getName(),
                                    RequestBody.create(MediaType.parse("multipart/form-data"), file))
                            .build();
                    Logger.d(TAG,formBody+"");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadFile(file,lastKey,lastServerUrl,formBody);
                        }
                    }).start();
                } catch (Exception e) {
                    Logger.d(TAG,e+" ====");
                }
            }else {
                //全部取消
                showUploadMessage(lastKey,205,"取消");
                return;
            }
        }

        // Logging reached for any request code except the early returns above.
        Logger.d(TAG,"==================");
        Logger.d(TAG,requestcode+"");
        Logger.d(TAG,resultcode+"");
        Logger.d(TAG,data+"");
    }

    /**
     * 保存图片
     *
     * @param bitmap
     */
    private File savePhoto(Bitmap bitmap) {
        // The photo is written to the root of external storage as yyyyMMddHHmmss plus ".JPEG".
        String savePath = Environment.getExternalStorageDirectory().toString();//获取存储图片路径
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); // 转换为年月日时分秒格式数据
        Date date = new Date(System.currentTimeMillis()); // 获取当前时间
        String filename = sDateFormat.format(date); // 给当前时间取名字
        File file = new File(savePath, filename + ".JPEG"); // 新建文件

		/* 保存照片 */
        try {
            OutputStream saveFile = new FileOutputStream(file);
            // Quality 100 writes the JPEG with the least compression loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG,
                    100, saveFile);
            saveFile.close();
        } catch (Exception e) {         //这里需要添加try catch否则提示错误
            // On a write error the user sees a toast, but the File object is still returned and
            // the caller uploads whatever exists at that path.
            Toast.makeText(activity,
                    "exception:" + e,
                    Toast.LENGTH_SHORT)
                    .show();
        }
        return file;
    }

}
