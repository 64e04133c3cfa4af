package cn.soldalix.groups.logic.transport.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import cn.soldalix.groups.logic.Cancellable;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.utils.ByteCountListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes a download reply to the params' file. The bytes go to the temp path (local path) when one
 * is set, appended when the server answers a Range request with 206, and the finished file is
 * then moved to the target path. getExecCode:
 * 2 finished; 3 the file was already complete (416 on a Range request);
 * -1 the call failed; -2 no target path or its folder cannot be made; -3 the file cannot be
 * written; -4 the read timed out; -5 the task was cancelled; -6 the server answered with an
 * error status; 0 not run yet.
 */
public class OkHttpDownloadCallback implements Callback {

    private final FileTransferManager.DownloadParams params;

    private int execCode;

    public OkHttpDownloadCallback(FileTransferManager.DownloadParams params) {
        this.params = params;
    }

    public int getExecCode() {
        return execCode;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        execCode = e instanceof SocketTimeoutException ? -4 : -1;
        FileLogger.errorWithThrowable("OkHttpUtil", "download failed", e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            execCode = save(response);
        } finally {
            response.close();
        }
    }

    private int save(Response response) {
        String targetPath = params.getTargetPath();
        if (StringUtil.isEmpty(targetPath)) {
            return -2;
        }
        String writePath = StringUtil.isEmpty(params.getLocalPath()) ? targetPath : params.getLocalPath();
        File writeFile = new File(writePath);
        File targetFile = new File(targetPath);

        if (response.code() == 416 && writeFile.exists()) {
            return finish(writeFile, targetFile) ? 3 : -3;
        }
        if (!response.isSuccessful()) {
            return -6;
        }

        File parent = writeFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return -2;
        }

        boolean append = response.code() == 206 && writeFile.exists();
        long transferred = append ? writeFile.length() : 0;
        ResponseBody body = response.body();
        long total = body == null || body.contentLength() < 0 ? -1 : transferred + body.contentLength();
        ByteCountListener progress = params.getProgressListener();

        InputStream in = null;
        OutputStream out = null;
        try {
            out = new FileOutputStream(writeFile, append);
            if (body != null) {
                in = body.byteStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return -5;
                    }
                    out.write(buffer, 0, n);
                    transferred += n;
                    if (progress != null) {
                        progress.onCountChanged(transferred, n, total);
                    }
                }
            }
            out.flush();
        } catch (SocketTimeoutException e) {
            FileLogger.errorWithThrowable("OkHttpUtil", "download timed out", e);
            return -4;
        } catch (IOException e) {
            FileLogger.errorWithThrowable("OkHttpUtil", "download write failed", e);
            return -3;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return finish(writeFile, targetFile) ? 2 : -3;
    }

    private boolean isCancelled() {
        Cancellable task = params.getTask();
        return task != null && task.isCancelled();
    }

    private static boolean finish(File written, File target) {
        if (written.equals(target)) {
            return true;
        }
        if (target.exists() && !target.delete()) {
            return false;
        }
        return written.renameTo(target);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that will not close
            }
        }
    }
}
