/*
 * Process-wide holder for one speech evaluator and one speech recognizer from the bundled speech
 * SDK. Each is created and configured on the first getEvaluator or getRecognizer call and reused
 * until the matching release method destroys it. While an instance exists, the context,
 * punctuation flag and init listener passed to later calls are ignored. getRecognizer must run
 * before startRecognition or appendResult, since it also creates the map those methods use, and
 * getEvaluator must run before startEvaluation.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.soldalix.groups.logic.UserInfo;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 讯飞语音评测
 */
public class SpeechHelper {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile SpeechHelper instance;

    // 语音评分器
    private SpeechEvaluator evaluator;

    // 语音听写器
    private SpeechRecognizer recognizer;

    /**
     * Recognized text stored per result sequence number. It is a LinkedHashMap so that the joined
     * text follows arrival order, and it is created together with the recognizer.
     */
    private Map<String, String> results;

    private SpeechHelper() { }

    public static SpeechHelper getInstance() {
        if (instance == null) {
            synchronized (SpeechHelper.class) {
                if (instance == null) {
                    instance = new SpeechHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 开始语音识别
     * @param listener 监听实例
     * @return 错误码
     */
    public int startRecognition(RecognizerListener listener) {
        // Clears the text of the previous session so appendResult starts fresh.
        results.clear();
        return recognizer.startListening(listener);
    }

    /**
     * 开始评测
     * @param text 评测句子
     * @param listener 监听实例
     * @return error code
     */
    public int startEvaluation(String text, EvaluatorListener listener) {
        return evaluator.startEvaluating(text, null, listener);
    }

    /**
     * 获取语音评分器
     * @param context 上下文
     * @return 语音评分器
     */
    public SpeechEvaluator getEvaluator(Context context) {
        // Configuration happens only here, right after creation. Changing a parameter below
        // affects only instances created after the next releaseEvaluator.
        if (evaluator == null) {
            evaluator = SpeechEvaluator.createEvaluator(context, null);
            //设置评测语言
            evaluator.setParameter("language", "zh_cn");
            //设置需要评测的类型
            evaluator.setParameter("category", "read_sentence");
            //设置文本编码
            evaluator.setParameter("text_encoding", "utf-8");
            //设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
            evaluator.setParameter("vad_bos", "5000");
            //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
            evaluator.setParameter("vad_eos", "1000");
            evaluator.setParameter("speech_timeout", "-1");
            evaluator.setParameter("result_level", "complete");
            //设置录音格式及保存路径
            evaluator.setParameter("audio_format", "wav");
            evaluator.setParameter("ise_audio_path",
                    Utility.getCacheDirectory(context, UserInfo.getInstance().getUserId()) + "/voice_listener/input.wav");
        }
        return evaluator;
    }

    /**
     * 获取语音听写器
     * @param context 上下文
     * @return 语音听写器
     */
    public SpeechRecognizer getRecognizer(Context context, boolean isVoice, InitListener mInitListener) {
        // isVoice only takes effect on creation, where it switches punctuation in results on ("1")
        // or off ("0").
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createRecognizer(context, mInitListener);
            // 清空参数
            recognizer.setParameter("params", null);
            // 设置听写引擎
            recognizer.setParameter("engine_type", "cloud");
            // 设置返回结果格式
            recognizer.setParameter("result_type", "json");
            // 设置语言
            recognizer.setParameter("language", "zh_cn");
            // 设置语言区域
            recognizer.setParameter("accent", "mandarin");
            recognizer.setParameter("vad_bos", "4000");
            // 设置语音后端点:后端点静音检测时间
            recognizer.setParameter("vad_eos", "1000");
            // 设置标点符号
            recognizer.setParameter("asr_ptt", isVoice ? "1" : "0");
            // 设置音频格式及保存路径
            recognizer.setParameter("audio_format", "wav");
            // This is the same input.wav in the current user's cache directory that the evaluator
            // records to, so a later session of either one overwrites the earlier recording.
            recognizer.setParameter("asr_audio_path",
                    Utility.getCacheDirectory(context, UserInfo.getInstance().getUserId()) + "/voice_listener/input.wav");
            // The result map lives and dies with the recognizer; releaseRecognizer clears it.
            results = new LinkedHashMap<String, String>();
        }
        return recognizer;
    }

    public String appendResult(RecognizerResult results2) {
        String text = null;
        String sn = null;
        try {
            // Each partial result carries an "sn" sequence number. Its text is stored under that
            // number and the whole map is rejoined, so a result repeating an earlier sn replaces
            // that text in its original place. Example: sn 1 "hello" then sn 2 "world" returns
            // "helloworld".
            String result = results2.getResultString();
            text = JsonUtil.extractWords(result);
            JSONObject resultJson = new JSONObject(result);
            sn = resultJson.optString("sn");
        } catch (Exception e) {
            e.printStackTrace();
        }
        results.put(sn, text);
        StringBuilder resultBuffer = new StringBuilder();
        for (String key : results.keySet()) {
            resultBuffer.append(results.get(key));
        }
        return resultBuffer.toString();
    }

    public void releaseRecognizer() {
        if (recognizer != null) {
            // 取消会话
            results.clear();
            // Cancelled before being destroyed, then nulled so the next getRecognizer builds and
            // configures a new recognizer.
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    public void releaseEvaluator() {
        if (evaluator != null) {
            evaluator.cancel();
            evaluator.destroy();
            evaluator = null;
        }
    }

    public void stopEvaluation() {
        // Does nothing when no evaluator exists.
        if (evaluator != null) {
            evaluator.stopEvaluating();
        }
    }

    public void stopRecognition() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    /**
     * Listener that only logs errors and events. Subclasses override onResult and whichever other
     * callbacks they need.
     */
    public static class LoggingRecognizerListener implements RecognizerListener {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {

        }

        @Override
        public void onError(SpeechError error) {
            Log.d("MSCHelper", "onError: " + error.getErrorDescription());
            Log.d("MSCHelper", "onError: " + error.getErrorCode());
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            Log.d("MSCHelper", "onEvent: " + eventType + "-----arg1=" + arg1 + "-----arg2=" + arg2);
        }
    }

    /**
     * No-op EvaluatorListener, so callers can override only the callbacks they use.
     */
    public static class EmptyEvaluatorListener implements EvaluatorListener {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {

        }

        @Override
        public void onError(SpeechError speechError) {

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    }
}
