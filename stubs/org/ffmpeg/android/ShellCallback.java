// Stand-in for the callback of the android-ffmpeg wrapper (org.ffmpeg.android), which no registry
// serves: each output line of the run, then its exit status (0 = success).
package org.ffmpeg.android;

public interface ShellCallback {
    void shellOut(String line);

    void processComplete(int exitValue);
}
