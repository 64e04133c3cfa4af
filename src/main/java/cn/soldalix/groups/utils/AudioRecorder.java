package cn.soldalix.groups.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Records microphone audio as AMR-NB. State changes are synchronized on the instance. recorder is
 * non-null exactly while a recording is active, because releaseRecorder clears it.
 */
public class AudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener{
	private static final String TAG = "RecordManager";
	private MediaRecorder recorder;
	private RecordCallback callback;
	private String filePath;
	private int elapsedSeconds;
	private RecordCountdownTimer countDownTimer;
	
	private AmplitudeListener amplitudeListener;
	private Timer amplitudeTimer;
	
	private long startTime;
	
	/**
	 * Constructor. Create a instance of AudioRecorder.
	 * 
	 * @param context not used
	 * @param callback the callback object to receive events
	 */
	public AudioRecorder(Context context, RecordCallback callback){
		this.callback = callback;
	}
	
	/**
	 * Notify amplitude.
	 */
	private synchronized void notifyAmplitude(){
		MediaRecorder r = recorder;
		AmplitudeListener l = amplitudeListener;
		if(r != null && l != null){
			// getMaxAmplitude returns the peak since the previous call, so each 100 ms tick
			// reports that interval's peak.
			int a = r.getMaxAmplitude();
			// Scales a 16-bit peak to 0..9 with truncating division. For example, 16384 * 10 /
			// 32768 = 5, and 32767 gives 9.
			a = a * 10 / 32768;
			l.onAmplitude(a);
		}	
	}
	
	/**
	 * Each resource is nulled after cleanup, so repeated calls do nothing.
	 */
	private synchronized void releaseRecorder(){
		if(recorder != null){
			recorder.reset();
			recorder.release();
		    recorder = null;
		}
		
		if(amplitudeTimer != null){
			amplitudeTimer.cancel();
			amplitudeTimer = null;
		}
		
		if(countDownTimer != null){
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
	
	/**
	 * Cancel recording. Callback {@link RecordCallback#onRecordCancel(AudioRecorder, String)}.
	 */
	public synchronized void cancel(){
		// Without an active recording there is no cancel callback.
		if(recorder == null){
			return;
		}

		releaseRecorder();
		
		callback.onRecordCancel(this, filePath);
	}
	
	/**
	 * Set the amplitude listener to receive events.
	 * @param listener the amplitude listener. May be <code>null</code>.
	 */
	public void setAmplitudeListener(AmplitudeListener listener){
		this.amplitudeListener = listener;
	}
	
	/**
	 * Start recording
	 * 
	 * @param file the file to save audio data
	 * @param maxDuration maximum duration in seconds
	 * @param nullify whether to report every elapsed second
	 */
	public synchronized void start(String file, int maxDuration, boolean nullify){
		// A new start discards any ongoing recording and its timers without a stop or cancel
		// callback.
		releaseRecorder();
		
		startTime = SystemClock.uptimeMillis();
		
		recorder = new MediaRecorder();
		recorder.setOnInfoListener(this);
		recorder.setOnErrorListener(this);
		
		try{
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file);
			recorder.getMaxAmplitude();
			recorder.prepare();
		}catch(Exception e){
			FileLogger.errorWithThrowable("RecordManager", "prepare error", e);
			releaseRecorder();
			callback.onRecordError(this, file, false);
			return;
		}
		
		// filePath changes only after prepare succeeds. A prepare failure reports the file
		// argument directly.
		filePath = file;
		
		try{
			recorder.start();
			// The duration reported by stop() is measured from here, after start() succeeded.
			startTime = SystemClock.uptimeMillis();
		}catch(Exception e){
			FileLogger.errorWithThrowable("RecordManager", "start error", e);
			releaseRecorder();
			callback.onRecordError(this, file, false);
			return;
		}

        callback.onRecordStart(this);
		
		// A maxDuration of 0 or less means no limit and no tick callbacks, even when nullify is
		// true.
		if(maxDuration > 0){			
			elapsedSeconds = 0;
			countDownTimer = new RecordCountdownTimer(maxDuration * 1000, 1000, nullify);
			countDownTimer.start();
		}

		// The listener must be set before start(), because the timer is created only here.
		// AmplitudeTask runs on the Timer's own thread, so onAmplitude is not called on the main
		// thread.
		if(amplitudeListener != null){
			amplitudeTimer = new Timer();
			amplitudeTimer.schedule(new AmplitudeTask(), 100, 100);
		}
    }
	
	/**
	 * Stop recording.
	 * @param nullify passed on to {@link RecordStopListener#onRecordStop(AudioRecorder, String, long, boolean)}
	 * @return true if a recording was in progress and has been stopped.
	 */
	public synchronized boolean stop(boolean nullify){
		if(recorder == null){
			return false;
		}
		
		releaseRecorder();
		// The duration is in uptime milliseconds. A full 60 s limit reports about 60000.
		callback.onRecordStop(this, filePath, SystemClock.uptimeMillis() - startTime, nullify);

		return true;
	}
	
	/**
	 * @see android.media.MediaRecorder.OnErrorListener#onError(android.media.MediaRecorder,
	 *      int, int)
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// The recorder is not released here. It stays until stop(), cancel() or the next start().
		FileLogger.warn(TAG, String.format("onError(%d,%d)", what, extra));
		callback.onRecordError(this, filePath, true);
	}
	
	/**
	 * @see android.media.MediaRecorder.OnInfoListener#onInfo(android.media.MediaRecorder,
	 *      int, int)
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}
	
	private class RecordCountdownTimer extends CountDownTimer{
		private boolean nullify;
		
		public RecordCountdownTimer(long millisInFuture, long countDownInterval, boolean nullify) {
			super(millisInFuture, countDownInterval);
			this.nullify = nullify;
		}
		@Override
		public void onFinish() {
			// Reaching the limit always stops with nullify set to true.
			stop(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			if(nullify){
				// Counts ticks, not measured time, and resets to 0 at each start that has a limit.
				callback.onRecordTick(AudioRecorder.this, ++elapsedSeconds);
			}
		}
	}
	
	private class AmplitudeTask extends TimerTask{
		@Override
		public void run() {
			// notifyAmplitude is synchronized with start and stop, so the recorder can't be
			// released mid-call.
			notifyAmplitude();
		}
	}
	
	/**
	 * A listener interface used to receive recorder events.
	 * 
	 */
	public static interface AmplitudeListener{
		void onAmplitude(int amplitudes);
	}
	
	/**
	 * Common callback for receiving recorder events.
	 * 
	 */
	public static interface RecordStopListener{
		/**
		 * Invoked while recording stops.
		 * 
		 * @param recorder
		 *            the instance of AudioRecorder which triggered the event
		 * @param file
		 *            the name of the file to save audio data
		 * @param duration
		 *            the duration , milliseconds
		 * @param nullify
		 *            the flag given to {@link AudioRecorder#stop(boolean)}
		 */
		void onRecordStop(AudioRecorder recorder, String file, long duration, boolean nullify);
	}

	/**
	 * Told only when a recording stops (the record buttons' simple callback).
	 */
	public static interface SimpleRecordCallback extends RecordStopListener{
	}
	
	/**
	 * A listener interface used to receive recorder events.
	 * 
	 */
	public static interface RecordCallback extends RecordStopListener{
		/**
		 * Invoked while recording starts.
		 * @param recorder the instance of AudioRecorder which triggered the event
		 */
		void onRecordStart(AudioRecorder recorder);

		/**
		 * Invoked every second while recording if nullify was true at start.
		 * @param recorder the instance of AudioRecorder which triggered the event
		 * @param elapsed the elapsed seconds
		 */
		void onRecordTick(AudioRecorder recorder, int elapsed);

		/**
		 * Invoked while recording cancels. Cancel event is sent only and
		 * only if an explicit method call to cancel.
		 * @param recorder the instance of AudioRecorder which triggered the event
		 * @param file the name of the file to save audio data
		 */
		void onRecordCancel(AudioRecorder recorder, String file);

		/**
		 * Invoked while recording errors occur.
		 * @param recorder the instance of AudioRecorder which triggered the event
		 * @param file the name of the file to save audio data
		 * @param internal true if reported by the MediaRecorder error listener,
		 *                 false if preparing or starting failed
		 */
		void onRecordError(AudioRecorder recorder, String file, boolean internal);
	}
}
