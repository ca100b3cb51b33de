/*
 * Relays push events to the rest of the app and reads custom messages aloud. A custom message is
 * rebroadcast with action INTERNET_JPUSH_MESSAGE and then spoken through a SpeechSynthesizer held
 * in mTts. That synthesizer is created when the connection callback fires, or on the first message
 * if none exists yet. All speech shares mTtsListener, whose progress callbacks update the two
 * percentage fields. An opened notification has its JSON extras flattened into a
 * FORWARD_JPUSH_MESSAGE broadcast. The remaining notification and registration callbacks only log
 * and defer to the base class.
 */
package com.gartavel.silu.driver.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.gartavel.silu.driver.Logger;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "messagereceiver";

    // 语音合成对象
    private SpeechSynthesizer mTts;

    // 缓冲进度
    private int mPercentForBuffering = 0;
    // 播放进度
    private int mPercentForPlaying = 0;
    String texts = "";

    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            showTip("开始播放");
        }

        @Override
        public void onSpeakPaused() {
            showTip("暂停播放");
        }

        @Override
        public void onSpeakResumed() {
            showTip("继续播放");
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            Logger.e("driver-application", "percent =" + percent);
            // Buffering and playing percentages are kept in separate fields because each callback
            // reports only one of them, while the tip always formats both. For example, buffering
            // 80 with playing 35 gives "缓冲进度为80%，播放进度为35%", since %% prints a literal percent
            // sign.
            mPercentForBuffering = percent;

            showTip(String.format("缓冲进度为%d%%，播放进度为%d%%",
                    mPercentForBuffering, mPercentForPlaying));
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
            Logger.e("driver-application", "percent =" + percent);

            mPercentForPlaying = percent;
            showTip(String.format("缓冲进度为%d%%，播放进度为%d%%",
                    mPercentForBuffering, mPercentForPlaying));
        }

        @Override
        public void onCompleted(SpeechError error) {
            System.out.println("oncompleted");
            // A null error means synthesis and playback finished normally; otherwise the error's
            // plain description is passed to showTip.
            if (error == null) {
                Logger.i("driver-application", "播放完成,");
            } else {
                showTip(error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 获取与云端的会话id
            if (20001 == eventType) {
                Logger.i("driver-application", "session id =" + obj.getString("session_id"));
            }
            // 播放器音频数据
            if (21001 == eventType) {
                byte[] buff = obj.getByteArray("buffer");
                Logger.e("driver-application", "bufis =" + buff.length);
            }

        }
    };


    /**
     * 初始化监听器。
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Logger.i("driver-application", "InitListener init() code = " + code);
            // Only a failing code is reported; on success nothing more is needed, since initTts
            // has already stored the synthesizer in mTts.
            if (code != ErrorCode.SUCCESS) {
                // 初始化失败,错误码请参照https://www.xfyun.cn/document/error-code
                showTip("初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Logger.i(TAG, String.format("%s ===== %s", customMessage, customMessage.message));
        Logger.i(TAG, "" + mTts + " === " + mTtsListener);

        // The broadcast is sent before speaking, so listeners get the message text, and the title
        // under the key "id", regardless of what speech does afterwards.
        Intent intent = new Intent();
        intent.setAction("INTERNET_JPUSH_MESSAGE");
        intent.putExtra("message", customMessage.message);
        intent.putExtra("id", customMessage.title);
        context.sendBroadcast(intent);

        // This covers a message that arrives before onConnected has run; initTts assigns mTts
        // directly, so startSpeaking below has an object to call.
        if (mTts == null) {
            initTts(context);
        }

        mTts.startSpeaking(customMessage.message, mTtsListener);

        super.onMessage(context, customMessage);
    }


    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Logger.i(TAG, "onNotifyMessageOpened" + message.notificationContent);
        String notificationExtras = message.notificationExtras;
        // 将通知附加字段转发为广播
        Intent i = new Intent();
        // Extra names are joined with a trailing comma. For example, extras {"a":1,"b":"x"} give
        // fields "a,b," (in the order JSONObject iterates its keys), plus extras a="1" and b="x".
        StringBuffer attributesStr = new StringBuffer("");
        try {
            JSONObject jsonObject = new JSONObject(notificationExtras);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                attributesStr.append(name + ",");
                // Concatenating with "" turns every value, including numbers and nested objects,
                // into its string form, so all forwarded extras are strings.
                String data = "" + jsonObject.get(name);
                i.putExtra(name, data);
            }
        } catch (JSONException e) {
            // If the extras are not valid JSON, parsing stops there. The broadcast is still sent,
            // carrying only the extras and names added before the failure.
            e.printStackTrace();
        }
        Logger.d(TAG, "=======================");
        Logger.d(TAG, notificationExtras);
        // Intent extras carry no key list of their own, so "fields" tells receivers which extra
        // names to read.
        i.putExtra("fields", attributesStr.toString());
        i.setAction("FORWARD_JPUSH_MESSAGE");
        context.sendBroadcast(i);

    }


    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Logger.i(TAG, "onNotifyMessageArrived" + message.notificationContent);
        super.onNotifyMessageArrived(context, message);
    }

    @Override
    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
        Logger.i(TAG, "onNotifyMessageUnShow == ");
        Logger.i(TAG, " " + message);
        super.onNotifyMessageUnShow(context, message);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Logger.i(TAG, "onNotifyMessageDismiss");
        super.onNotifyMessageDismiss(context, message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Logger.i(TAG, "onRegister");
        super.onRegister(context, registrationId);
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        // Every connection callback creates a new synthesizer and replaces mTts, whether connected
        // is true or false.
        initTts(context);
        Logger.i(TAG, "onConnected  " + mTts);
        super.onConnected(context, connected);
    }

    /**
     * Creates the synthesizer and stores it in mTts; the outcome code is delivered to
     * mTtsInitListener.
     */
    private void initTts(Context context) {
        // 初始化合成对象
        mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
    }


    private void showTip(final String str) {

    }
}
