package cn.soldalix.groups.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import cn.soldalix.groups.MGApp;

/**
 * Records what is drawn on a surface into an H.264 mp4 file (screen and class recordings), and
 * a few media helpers.
 * <p>Use: setWidth/setHeight/setListener/setOutputPath, prepare(), draw on getInputSurface(),
 * stop(); the listener hears onScreenRecordComplete once the file is written.</p>
 */
public class MediaUtils {

    private static final String MIME = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;

    /** Hears that a recording has been written to its file. */
    public interface ScreenRecorderListener {
        void onScreenRecordComplete();
    }

    private int width;
    private int height;
    private String outputPath;
    private ScreenRecorderListener listener;
    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private Thread drainThread;
    private volatile boolean stopRequested;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setListener(ScreenRecorderListener listener) {
        this.listener = listener;
    }

    /** Sets up the encoder and the file and starts encoding what is drawn on the surface. */
    public void prepare() throws IOException {
        // Encoders want even sizes.
        int w = Math.max(2, width & ~1);
        int h = Math.max(2, height & ~1);
        MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(MIME);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        encoder.start();
        stopRequested = false;
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, "MediaUtils-encoder");
        drainThread.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public Surface getSurface() {
        return inputSurface;
    }

    /** Ends the recording; the file is finished on the encoder thread. */
    public void stop() {
        if (encoder == null || stopRequested) {
            return;
        }
        stopRequested = true;
        try {
            encoder.signalEndOfInputStream();
        } catch (IllegalStateException e) {
            FileLogger.errorWithThrowable("MediaUtils", "signalEndOfInputStream error", e);
        }
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        boolean muxerStarted = false;
        try {
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0 && muxerStarted && data != null) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            FileLogger.errorWithThrowable("MediaUtils", "encode error", e);
        } finally {
            release(muxerStarted);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onScreenRecordComplete();
                }
            }
        });
    }

    private void release(boolean muxerStarted) {
        try {
            encoder.stop();
        } catch (RuntimeException ignored) {
        }
        encoder.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
        try {
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            FileLogger.errorWithThrowable("MediaUtils", "muxer stop error", e);
        }
        muxer.release();
    }

    // ---- helpers ----

    /** Whether the microphone can be recorded from (some systems only say so when it is tried). */
    public static boolean isRecordPermissionGranted() {
        int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) {
            return false;
        }
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            record.startRecording();
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (RuntimeException ignored) {
                }
                record.release();
            }
        }
    }

    /** The thumbnail of a video: the same path with ".jpg" in place of the extension. */
    public static String getThumbnailPath(String videoPath) {
        if (StringUtils.isEmpty(videoPath)) {
            return null;
        }
        int dot = videoPath.lastIndexOf('.');
        int slash = videoPath.lastIndexOf('/');
        String base = dot > slash ? videoPath.substring(0, dot) : videoPath;
        return base + ".jpg";
    }

    /**
     * A smaller copy of a photo for sending (at most 1280 pixels a side, JPEG 85), in the app's
     * image cache folder; null when the photo cannot be read or written.
     */
    public static String compressImage(Context context, String path) {
        Bitmap bitmap = ImageLoader.load(path);
        if (bitmap == null) {
            return null;
        }
        int rotate = ExifUtils.getOrientation(context, path);
        if (rotate != 0) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        File dir = new File(MGApp.getSdCardClassTreeDir(), "compressed");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File out = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            FileLogger.errorWithThrowable("MediaUtils", "compressImage error", e);
            return null;
        } finally {
            FileUtil.closeQuietly(os);
        }
    }
}
