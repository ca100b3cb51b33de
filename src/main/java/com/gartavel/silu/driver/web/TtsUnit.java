/*
 * Speaks text aloud with an iFlytek SpeechSynthesizer on behalf of the web page. The synthesizer
 * is created on the first speek call and reused afterwards, and the init listener reports a failed
 * start-up to the user. The unit asks for no permissions and ignores activity results and resume
 * events.
 */
package com.gartavel.silu.driver.web;

import android.content.Intent;

import com.gartavel.silu.driver.Logger;
import com.gartavel.silu.driver.MainActivity;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechSynthesizer;

public class TtsUnit extends BaseUnit {


    /**
     * Null until the first speek call.
     */
    public SpeechSynthesizer mTts;
    private InitListener mTtsInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Logger.d("driver-application","InitListener init() code = " + code);
            // Any code other than ErrorCode.SUCCESS is shown to the user as a tip with the numeric
            // code.
            if (code != ErrorCode.SUCCESS) {
                showTip("初始化失败,错误码："+code+",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    public TtsUnit(MainActivity context, int i) {
        super(context, i);
    }

    public void speek(String msg){
        if( null == mTts ){
            mTts = SpeechSynthesizer.createSynthesizer( activity, mTtsInitListener );
        }
        // A null listener means no progress or completion events are received.
        mTts.startSpeaking( msg, null );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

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

}
