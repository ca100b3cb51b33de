/*
 * Connects the WebView's file inputs to Android pickers and the camera, and hands the chosen file
 * back to the page. init installs a WebChromeClient whose chooser methods store the WebView's
 * callback in a field and start an activity under one of two request codes. onActivityResult,
 * which the activity must forward here, matches the code, answers the stored callback once and
 * then clears it. The newer onShowFileChooser path offers a content picker together with a camera
 * capture whose target file is remembered in mCameraPhotoPath.
 */
package com.gartavel.silu.driver.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUnit extends BaseUnit{

    private  static String TAG="FILE";

    /**
     * Pending single-Uri callback from the openFileChooser overloads; it is answered and cleared
     * in onActivityResult.
     */
    ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; while set, a new chooser request first answers it
     * with null.
     */
    ValueCallback<Uri[]> mFilePathCallback;
    private int OPEN_FILE_CHOOSER_REQUEST = 1;
    private int SHOW_FILE_CHOOSER_REQUEST = 2;
    private String mCameraPhotoPath;

    public FileUnit(MainActivity activity, int index) {
        super(activity, index);
    }

    /**
     * 初始化
     *
     * @param bundle
     */
    public   void init( Bundle bundle){
        super.init(bundle);
        Logger.d(TAG,"file unit");
        // Replaces any WebChromeClient already set on the activity's WebView, so this unit's init
        // must run for file inputs to work.
        this.activity.webView.setWebChromeClient(new WebChromeClient(){

            // Keeps only the single-Uri callback and opens a content picker for images; the pick
            // reaches the page through onActivityResult under OPEN_FILE_CHOOSER_REQUEST.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {


                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                activity.startActivityForResult(Intent.createChooser(i,"File Chooser"), OPEN_FILE_CHOOSER_REQUEST);

            }


            // Same as the one-argument form, but acceptType is ignored and any MIME type may be
            // picked.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                activity.startActivityForResult( Intent.createChooser( i, "File Browser" ), OPEN_FILE_CHOOSER_REQUEST );
            }


            // acceptType and capture are ignored; this opens the same image picker as the
            // one-argument overload.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                activity.startActivityForResult( Intent.createChooser( i, "File Chooser" ), OPEN_FILE_CHOOSER_REQUEST );
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // Answers an earlier, still open request with null so that chooser is finished
                // before its callback is replaced.
                if(mFilePathCallback != null){
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is added only when some app can handle ACTION_IMAGE_CAPTURE.
                if(takePictureIntent.resolveActivity(activity.getPackageManager()) != null){
                    File photoFile = null;
                    try{
                        photoFile = createImageFile();
                        // mCameraPhotoPath is still the value from the previous call here, and
                        // null on the first call.
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    }catch(IOException ex){
                        // Error occurred while creating the File
                    }
                    if(photoFile != null){
                        // mCameraPhotoPath keeps the photo target as a "file:" URI string.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }else{
                        // Without a target file the capture intent is dropped, so the chooser
                        // offers only the content picker.
                        takePictureIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                if(takePictureIntent != null){
                    intentArray = new Intent[]{takePictureIntent};
                }else{
                    intentArray = new Intent[0];
                }
                // The chooser shows the content picker as its main entry and the camera capture,
                // if any, as an extra initial entry.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                activity.startActivityForResult(chooserIntent, SHOW_FILE_CHOOSER_REQUEST);
                // Returning true means this client has taken the callback and must later call
                // onReceiveValue on it.
                return true;

            }
        });
    }

    /**
     * The name is "img_", then a yyyyMMdd_HHmmss timestamp, then "_", then a suffix that
     * createTempFile adds, ending in ".jpg". The file is created in the shared public Pictures
     * directory, and an IOException goes to the caller.
     */
    private File createImageFile() throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    @Override
    public String[] showPermissons() {
        return new String[0];
    }

    @Override
    public void onPermissonGrand(int requestCode) {

    }

    @Override
    public void onResum() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any code other than RESULT_OK, such as a cancel, yields a null answer on both branches.
        boolean ok = resultCode == Activity.RESULT_OK;
        if (requestCode == SHOW_FILE_CHOOSER_REQUEST && mFilePathCallback != null) {
            Uri[] results = null;
            // A returned data URI, such as a picked file, is used before the camera path.
            if (ok && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (ok && mCameraPhotoPath != null) {
                // The camera answered: the photo is at mCameraPhotoPath.
                results = new Uri[]{Uri.parse(mCameraPhotoPath)};
            }
            // null tells the WebView nothing was chosen, which lets the page's file input be used
            // again.
            mFilePathCallback.onReceiveValue(results);
            // Clearing the field keeps the next onShowFileChooser from sending null to a callback
            // that has already been answered.
            mFilePathCallback = null;
        } else if (requestCode == OPEN_FILE_CHOOSER_REQUEST && mUploadMessage != null) {
            // For the legacy callback, a missing data Intent or a non-OK result is sent as null.
            mUploadMessage.onReceiveValue(ok && data != null ? data.getData() : null);
            mUploadMessage = null;
        }
    }
}
