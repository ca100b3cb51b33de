/*
 * Uploads a gallery image to a server URL and opens a camera preview, using the activity's
 * ActivityResultRegistry instead of request codes. chooseImage registers a callback and launches
 * the pick in one step. The callback resolves the URI to a file and uploads it on a new thread,
 * and the upload reports back to the page as "showUpload". takeCamera chains a permission request
 * into a TakePicturePreview launch. Results never pass through onActivityResult here, so that
 * override stays empty.
 */
package com.gartavel.silu.driver.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;
import com.gartavel.silu.driver.utils.Uri2PathUtil;

import java.io.File;
import java.io.IOException;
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

/**
 * 图片上传
 */
public class ImageUnit2 extends BaseUnit{

    private static String TAG="image-unit";

    public ImageUnit2(MainActivity activity, int index) {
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
        // BaseUnit.init checks CAMERA and requests it under indexOfParent if it has not been
        // granted.
        return new String[]{
                Manifest.permission.CAMERA
        };
    }

    @Override
    public void onPermissonGrand(int requestCode) {

    }

    @Override
    public void onResum() {

    }

    /**
     * The launcher is registered at call time with the activity's result registry, which, unlike
     * registerForActivityResult, takes it after the activity is STARTED.
     */
    public void chooseImage(String key,String serverUrl){
        // Picks from the external images collection of MediaStore.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.activity.getActivityResultRegistry().register("chooseImage", new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // The result code is not checked; a returned Intent with data counts as a pick,
                // and a cancel normally returns no Intent.
                if (result != null && result.getData() != null) {
                    Uri selectedImage = result.getData().getData();
                    Logger.d(TAG,selectedImage+"");
                    try {
                        //OI文件get真实路径
                        if(Uri2PathUtil.getRealPathFromUri(activity,selectedImage)!=null) {
                            File file = new File(Uri2PathUtil.getRealPathFromUri(activity, selectedImage));
                            Logger.d(TAG,file+" ==file");
                            // key and serverUrl come from this call. A later call registers its
                            // own callback in place of this one.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadFile(file,key,serverUrl);
                                }
                            }).start();
                        }else{
                            Logger.d(TAG,selectedImage+"获取文件失败");
                        }
                    } catch (Exception e) {
                        Logger.d(TAG,e+" ====");
                    }
                }
            }
        }).launch(intent);
    }


    /**
     * Asks for CAMERA, then on grant launches TakePicturePreview. The result is only logged.
     */
    public  void   takeCamera(){
       ActivityResultContracts.RequestPermission contract = new ActivityResultContracts.RequestPermission();

       // Registered under the key "takeCamera"; the callback receives null or false when the
       // permission is refused, and then nothing else happens.
       this.activity.getActivityResultRegistry().register("takeCamera", contract, new ActivityResultCallback<Boolean>() {
           @Override
           public void onActivityResult(Boolean granted) {
               if(granted!=null&&granted){
                   //开启相机
                   ActivityResultContracts.TakePicturePreview  preview =new ActivityResultContracts.TakePicturePreview();
                    // TakePicturePreview takes no input, hence launch(null); it returns a small
                    // Bitmap, or null on cancel.
                    activity.getActivityResultRegistry().register("takePicture", preview, new ActivityResultCallback<Bitmap>() {
                        @Override
                        public void onActivityResult(Bitmap result) {
                            Logger.d(TAG,result+"");
                        }
                    }).launch(null);
               }
           }
       }).launch(Manifest.permission.CAMERA);


    }

    /**
     * The file is sent as multipart field "upload". The JSON answer is forwarded to the page as
     * "showUpload", "message" being the path for a "code" of 200; a failure is sent as code 500.
     */
    private  void  uploadFile(File file,String key,String serverUrl){
        OkHttpClient client = new OkHttpClient();
        // The multipart body, with field "upload" named after the file, is built on the worker
        // thread together with the request.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("upload", file.getName(),
                        RequestBody.create(MediaType.parse("multipart/form-data"), file))
                .build();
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
            // A missing or non-numeric "code" throws, so the catch sends it to the page as code
            // 500.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
