// Stand-in for the android-ffmpeg wrapper's FfmpegController (org.ffmpeg.android), which no registry
// serves. Its engine is an Android ffmpeg binary that cannot run here, so every compression run
// ends with a failure status and writes no output; the callers then keep the original file.
package org.ffmpeg.android;

import android.content.Context;

import java.io.File;

public class FfmpegController {
    /** Exit status reported for a run that could not start. */
    public static final int STATUS_NOT_AVAILABLE = 1;

    private final Context context;
    private final File workDir;

    public FfmpegController(Context context, File workDir) {
        this.context = context;
        this.workDir = workDir;
    }

    /**
     * Compresses inPath into outPath (width/height 0 keep the source size). No ffmpeg binary is
     * here: reports why and the failure status.
     */
    public void compressVideo(String inPath, String outPath, int width, int height, ShellCallback callback) {
        if (callback != null) {
            callback.shellOut("ffmpeg is not available");
            callback.processComplete(STATUS_NOT_AVAILABLE);
        }
    }
}
