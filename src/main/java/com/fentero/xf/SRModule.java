/*
 * Exposes speech dictation (voice to text) and speech synthesis (text to voice) to uni-app
 * JavaScript through the methods marked @UniJSMethod. init registers the appid with SpeechUtility,
 * and createIat and createTts build the engine objects; toText and toVoice use mIat and mTts
 * without null checks, so the matching create method must run first. voiceToText and textToVoice
 * check runtime permissions and, when any is missing, request them with REQUEST_CODE2 or
 * REQUEST_CODE1; onRequestPermissionsResult then resumes into toText or toVoice. Every event goes
 * back as a small JSON string through kept-alive callbacks held in jsCallback2 (dictation) and
 * jsCallback1 (synthesis), using the StatusCode values plus 1007 for an explicit stop.
 * voiceToTextStatus records the last dictation event so a new session is refused while audio is
 * being captured.
 */
package com.fentero.xf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 讯飞语音听写与语音合成模块
 */
public class SRModule extends UniDestroyableModule {
    /**
     * Used as the log tag for each Log.e call in this module.
     */
    public static String TAG = "SRModule";

    //语音合成对象
    private SpeechSynthesizer mTts ;
    //语音听写对象
    private SpeechRecognizer mIat ;
    //语音听写UI
    private RecognizerDialog mIatDialog ;
    //发音人
    private String voicer = "xiaoyan" ;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();

    // 设置听写语言
    private String language = "zh_cn";
    // 设置结果显示格式
    private String resultType = "json";

    private StringBuffer buffer = new StringBuffer();

    //讯飞开放平台应用appid
    public String appid = "YOUR_IFLYTEK_APPID"  ;

    //转语音时保存需要转换的文本
    public String texts = "" ;
    //转语音回调
    public UniJSCallback jsCallback1 = null ;
    //转文字回调
    public  UniJSCallback jsCallback2 = null ;


    /**
     * These share the numbers 1001 and 1002 with StatusCode values, but they only travel through
     * requestPermissions and onRequestPermissionsResult, never through a JS callback, so the two
     * never mix.
     */
    public static  int REQUEST_CODE1 = 1001 ;
    public static  int REQUEST_CODE2 = 1002 ;

    /**
     * 创建语音听写对象及听写UI
     * @param jsCallback 初始化结果回调
     */
    @UniJSMethod
    public void createIat ( UniJSCallback jsCallback){
        // One listener instance serves both the recognizer and the dialog, so jsCallback can
        // receive two code messages, one per object; invokeAndKeepAlive keeps the callback usable
        // for the second.
        InitListener initListener = new InitListener() {
            @Override
            public void onInit(int code) {
                Log.e(TAG, "createIat code = " + code);
                if (jsCallback != null) {
                    //将创建状态回传给js端
                    jsCallback.invokeAndKeepAlive("{\"code\":" + code + "}");
                }
            }
        };
        mIat = SpeechRecognizer.createRecognizer(mUniSDKInstance.getContext(), initListener);

        // 初始化听写UI
        mIatDialog = new RecognizerDialog(mUniSDKInstance.getContext(), initListener);
    }

    @UniJSMethod
    public void createTts ( UniJSCallback jsCallback) {
        // mTts is assigned as soon as createSynthesizer returns, while the init result code
        // reaches JS later through the listener.
        mTts = SpeechSynthesizer.createSynthesizer(mUniSDKInstance.getContext(), new InitListener() {
            @Override
            public void onInit(int code) {
                Log.e(TAG, "createTts code = " + code);
                // As in createIat, a null callback is tolerated here.
                if (jsCallback != null) {
                    //将创建状态回传给js端
                    jsCallback.invokeAndKeepAlive("{\"code\":" + code + "}");
                }
            }
        });
    }

    @Override
    public void destroy() {
        /**
         * 在生命周期中销毁前依次销毁 语音合成、语音听写、语音听写UI，并清空传入数据。
         */
        if(mTts!=null){
            //停止播放
            mTts.stopSpeaking();
            //销毁资源
            mTts.destroy();
            // With the field nulled, pauseSpeaking, resumeSpeaking and stopSpeaking become no-ops
            // after destroy, since each checks mTts for null first.
            mTts = null;
        }

        if(mIat!=null){
            //停止录音
            mIat.stopListening();
            //取消识别回调
            mIat.cancel();
            mIat.destroy();
            // Nulling mIat makes stopListening skip the engine call afterwards.
            mIat = null;
        }

        if(mIatDialog!=null){
            mIatDialog.dismiss();
            mIatDialog = null;
        }

        // With both callbacks null, stopListening and stopSpeaking skip their 1007 message after
        // destroy.
        texts = null ;
        jsCallback1 = null ;
        jsCallback2 = null ;


    }

    @UniJSMethod
    public void init(){
        Log.e(TAG, "init") ;
        // The SDK parameter string is built as "appid=" followed by the current appid field, so
        // any change to appid has to happen before init is called.
        SpeechUtility.createUtility(mUniSDKInstance.getContext(), "appid=" + appid);
    }


    /**
     * 安卓6.0以上申请运行时权限的处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the result first; the checks below only decide whether to resume
        // a pending action of this module.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays mean the request was cancelled.
        if (permissions.length == 0) {
            return;
        }
        // Grants are re-checked with checkSelfPermission rather than read from grantResults; if
        // any permission is still denied the method returns and the pending voiceToText or
        // textToVoice simply never starts, with no message to JS.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }
      // REQUEST_CODE1 is used only by textToVoice and REQUEST_CODE2 only by voiceToText. Other
      // request codes belong to other components.
      if(requestCode == REQUEST_CODE1){
          toVoice();
      }else if(requestCode == REQUEST_CODE2){
          toText();
      }

    }



    /**
     * 暂停语音合成播放
     */
    @UniJSMethod
    public void pauseSpeaking(){
        if(mTts != null){
            // The pause is reported to jsCallback1 by the synthesizer listener's onSpeakPaused
            // with code 1002, not here.
            mTts.pauseSpeaking();
        }
    }

    /**
     * 继续语音合成播放
     */
    @UniJSMethod
    public void resumeSpeaking(){
        if(mTts != null){
            mTts.resumeSpeaking();
        }
    }

    /**
     * 设置听写参数
     */
    public void setIatParam() {
        //清空参数
        mIat.setParameter("params", null);

        // 设置识别引擎
        mIat.setParameter("engine_type", "cloud");
        //设置返回结果格式
        mIat.setParameter("result_type", resultType);
        //设置听写语言
        mIat.setParameter("language", language);
        // Sets the accent used together with the zh_cn language value above.
        mIat.setParameter("accent", "mandarin");
        //设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理,单位：毫秒
        mIat.setParameter("vad_bos", "4000");
        //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
        //自动停止录音，范围{0~10000}
        mIat.setParameter("vad_eos", "1000");
        //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1");

        //设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mIat.setParameter("audio_format", "wav");
        // Each session's recording is written to iat.wav under the app's external files directory
        // "msc", so every new session overwrites the same file.
        mIat.setParameter("asr_audio_path", mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() + "/iat.wav");

    }

    @UniJSMethod
    public void setSpeaker(String speaker){
        Log.e(TAG, "voicer = " + speaker) ;
        // Only stored here; it takes effect on the next toVoice, because setTtsParam reads voicer
        // each time it runs.
        voicer = speaker ;
    }

    @UniJSMethod
    public void stopListening(){
        // Resetting the status before stopping lets voiceToText accept a new session at once; a
        // later onEndOfSpeech may still set it to ONCOMPLETED, which also allows a restart.
        voiceToTextStatus = 0;
        if(mIat != null){
            mIat.stopListening();
        }
        if(jsCallback2 != null){
            // 1007 is not in StatusCode; it marks a stop requested from JS and is also sent by
            // stopSpeaking on the synthesis callback.
            jsCallback2.invokeAndKeepAlive("{\"code\":" + 1007 + "}");
        }
    }
    @UniJSMethod
    public void stopSpeaking(){
        if(mTts != null){
            mTts.stopSpeaking();
        }
        if(jsCallback1 != null){
            jsCallback1.invokeAndKeepAlive("{\"code\":" + 1007 + "}");
        }
    }


    /***************************** 语音转文字 *****************************/
    public int voiceToTextStatus ;
    /**
     * These values are sent as the "code" field and also stored in voiceToTextStatus; the same
     * number can mean different things per callback, e.g. 1001 is playback start on jsCallback1
     * but speech start on jsCallback2.
     */
    class  StatusCode {
        static  final int  ONSPEAKBEGIN      = 1001 ;      //text2Speech开始播放 或者开始识别
        static  final int  ONSPEAKPAUSED     = 1002 ;      //text2Speech暂停播放
        static  final int  ONSPEAKRESUMED    = 1003 ;      //text2Speech继续播放
        static  final int  ONBUFFERPROGRESS  = 1004 ;      //text2Speech缓存百分比更新
        static  final int  ONSPEAKPROGRESS   = 1005 ;      //text2Speech播放百分比更新
        static  final int  ONCOMPLETED       = 1006 ;      //text2Speech播放结束 或者识别录音结束
        static  final int  ON_VOLUME_CHANGED = 1008 ;      //识别过程中音量变化
        static  final int  ON_RESULT         = 1009 ;      //识别过程中结果更新
        static  final int  ON_RESULT_ERROR   = 1010 ;      //识别结果解析失败
        static  final int  ON_ERROR          = 1011 ;      //识别或合成出错
    }

    @UniJSMethod
    public void voiceToText(UniJSCallback jsCallback2){


        // A new session is refused only while status is ONSPEAKBEGIN or ON_VOLUME_CHANGED, the two
        // states set while audio is being captured. Status 0, ONCOMPLETED, ON_RESULT,
        // ON_RESULT_ERROR and ON_ERROR all allow a restart.
        if (voiceToTextStatus == StatusCode.ONSPEAKBEGIN || voiceToTextStatus== StatusCode.ON_VOLUME_CHANGED){
            return;  //说明是识别过程中，不能更新和销毁
        }
        // Cleared before any early return below, so a session left waiting on a permission request
        // is not treated as in progress.
        voiceToTextStatus = 0;
        //终止配音
        if(mTts!=null){
            // Synthesis is stopped so playback does not overlap the recording.
            mTts.stopSpeaking() ;
        }
        //终止识别
        if(mIat!=null){
            mIat.stopListening() ;
        }
        // Stored before the permission check so a deferred toText started from
        // onRequestPermissionsResult reports to this same callback.
        this.jsCallback2 =jsCallback2 ;
        String []permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested even if only one permission is missing; the cast
                // requires the instance context to be an Activity.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE2);
                return;
            }
        }

        toText();

    }

    private void toText (){
        buffer.setLength(0);
        // Clearing the map keeps segment texts of an earlier session from being joined into this
        // session's result.
        mIatResults.clear();
        setIatParam();
        // Each listener method sets voiceToTextStatus before notifying JS, so the gate in
        // voiceToText always sees the latest event.
        mIat.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                voiceToTextStatus =  StatusCode.ON_VOLUME_CHANGED;
                jsCallback2.invokeAndKeepAlive("{\"code\":" + StatusCode.ON_VOLUME_CHANGED + ",\"volume\":" + volume + "}");
            }

            @Override
            public void onBeginOfSpeech() {
                voiceToTextStatus =  StatusCode.ONSPEAKBEGIN;
                jsCallback2.invokeAndKeepAlive("{\"code\":" + StatusCode.ONSPEAKBEGIN + "}");
            }

            @Override
            public void onEndOfSpeech() {
                // ONCOMPLETED unblocks a new session even though onResult calls for the captured
                // audio may still follow.
                voiceToTextStatus =  StatusCode.ONCOMPLETED;
                jsCallback2.invokeAndKeepAlive("{\"code\":" + StatusCode.ONCOMPLETED + "}");
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                try {
                    String text = IatResultParser.parse(recognizerResult.getResultString());
                    // 读取json结果中的sn字段
                    JSONObject resultJson = new JSONObject(recognizerResult.getResultString());
                    // Results are keyed by the sn field in a LinkedHashMap, so a repeated sn
                    // replaces its text in place while order is kept; the full text is rebuilt
                    // from all values each time. Example: sn "1" gives "Hello", sn "2" gives "
                    // world", so JS receives "Hello world".
                    String sn = resultJson.optString("sn");
                    mIatResults.put(sn, text);
                    StringBuffer resultBuffer = new StringBuffer();
                    for (String key : mIatResults.keySet()) {
                        resultBuffer.append(mIatResults.get(key));
                    }
                    voiceToTextStatus =  StatusCode.ON_RESULT;
                    // 对识别文本转义，避免引号等字符破坏返回的json
                    jsCallback2.invokeAndKeepAlive("{\"code\":" + StatusCode.ON_RESULT + ",\"result\":" + JSONObject.quote(resultBuffer.toString()) + "}");
                } catch (Exception e) {
                    e.printStackTrace();
                    voiceToTextStatus =  StatusCode.ON_RESULT_ERROR;
                    // On a parse failure both the exception message and the raw result string are
                    // quoted and sent, letting JS inspect what could not be parsed.
                    jsCallback2.invokeAndKeepAlive("{\"code\":" + StatusCode.ON_RESULT_ERROR + ",\"error\":" + JSONObject.quote(e.getMessage()) +  ",\"result\":" + JSONObject.quote(recognizerResult.getResultString()) +  "}");
                }
            }

            @Override
            public void onError(SpeechError speechError) {
                voiceToTextStatus =  StatusCode.ON_ERROR;
                // The SDK error code is a number, so it goes into the JSON without quotes.
                jsCallback2.invokeAndKeepAlive("{\"code\":" + StatusCode.ON_ERROR + ",\"error\":" + speechError.getErrorCode() + "}");
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
            }
        });
    }


    /***************************** 文字转语音 *****************************/
    /**
     * 文字转语音
     * @param text 需要转换的文本
     * @param jsCallback1 回调函数，必须填写
     * 回调内容为json字符串：先回传startSpeaking的返回码，之后为 {"code":xxx} ,可能的 xxx 是：
     *            1001开始播放的回调
     *            1002暂停播放的回调
     *            1003继续播放的回调
     *            1004缓存百分比更新
     *            1005播放百分比更新
     *            1006播放结束
     *            1007完全停止
     *            1011合成出错，error 为错误码
     */
    @UniJSMethod
    public void  textToVoice (String text,UniJSCallback jsCallback1 ){
        if(mIat!=null){
            // Dictation is stopped so recording does not run while the synthesized audio plays.
            mIat.stopListening() ;
        }
        // Text and callback live in fields because toVoice may run later from
        // onRequestPermissionsResult instead of right here.
        this.texts = text ;
        this.jsCallback1 = jsCallback1 ;
        // Synthesis needs no recording permission.
        String []permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // REQUEST_CODE1 routes the grant back to toVoice.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE1);
                return;
            }
        }
        toVoice();
    }

    private void toVoice (){
        //设置合成参数
        this.setTtsParam();
        //开始语音合成
        int code =  mTts.startSpeaking(texts, new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ONSPEAKBEGIN + "}");
            }

            @Override
            public void onSpeakPaused() {
                jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ONSPEAKPAUSED + "}");
            }

            @Override
            public void onSpeakResumed() {
                jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ONSPEAKRESUMED + "}");
            }

            @Override
            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                // Only the text positions beginPos and endPos are forwarded; the percent argument
                // is not included in the message.
                jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ONSPEAKPROGRESS + ",\"beginPos\":" + beginPos + ",\"endPos\":" + endPos + "}");
            }

            @Override
            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                // info is a string, so it is quoted to keep the JSON well formed.
                jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ONBUFFERPROGRESS + ",\"beginPos\":" + beginPos + ",\"endPos\":" + endPos + ",\"info\":" + JSONObject.quote(info) + "}");
            }

            @Override
            public void onCompleted(SpeechError speechError) {
                // A non-null error turns completion into ON_ERROR with the error code, so JS
                // receives either 1011 or 1006 for a run, never both.
                if (speechError != null) {
                    jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ON_ERROR + ",\"error\":" + speechError.getErrorCode() + "}");
                    return;
                }
                jsCallback1.invokeAndKeepAlive("{\"code\":" + StatusCode.ONCOMPLETED + "}");
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {

            }
        });
        // The return code of startSpeaking is passed as a bare int rather than a JSON string,
        // unlike every message sent from the listener.
        jsCallback1.invokeAndKeepAlive( code );
    }


    /**
     * Parameters are first reset by setting "params" to null, so values from an earlier call do
     * not carry over before the fixed settings and the current voicer are applied.
     */
    private  void setTtsParam() {
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        mTts.setParameter("engine_type", "cloud");
        // 设置在线合成发音人
        mTts.setParameter("tts_data_notify", "1");
        mTts.setParameter("voice_name", voicer);

        //设置合成语速
        mTts.setParameter("speed", "50");
        //设置合成音调
        mTts.setParameter("pitch", "50");
        //设置合成音量
        mTts.setParameter("volume", "50");

        //设置播放器音频流类型
        mTts.setParameter("stream_type", "3");

        // 设置播放合成音频时不打断音乐播放
        mTts.setParameter("request_audio_focus", "false");
        // 设置导出合成音频
        mTts.setParameter("audio_format","pcm");
        // Synthesized audio is also exported to tts.pcm under the same "msc" directory,
        // overwritten on every call.
        mTts.setParameter("tts_audio_path", mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() +"/tts.pcm");
    }

}
