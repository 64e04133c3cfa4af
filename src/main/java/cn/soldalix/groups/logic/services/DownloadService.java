/*
 * Downloads an APK on the IntentService worker thread for each start intent that carries a
 * non-empty extra_url, using the shared ApkDownloadManager obtained in onCreate and registering
 * itself as the progress listener. onDestroy clears the manager's listeners.
 */
package cn.soldalix.groups.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.utils.StringUtils;

public class DownloadService extends IntentService implements FileTransferManager.ProgressCallback{

    private CommonFuncManager.ApkDownloadManager downloadManager;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = CommonFuncManager.ApkDownloadManager.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager.clearListeners();
    }

    @Override
    public void onProgress(Object tag, long currentLength, int state, long totalLength) {

    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String fileStess = intent.getStringExtra("extra_url");
        if (!StringUtils.isEmpty(fileStess)) {
            // A request that arrives while a download is running is dropped, not queued.
            if (!downloadManager.isDownloading()) {
                // Missing extras default to a file size of 0 and a build count of 0.
                Long fileSize = intent.getLongExtra("file_size",0);
                String apkVersion = intent.getStringExtra("apk_version");
                int apkBuildCount = intent.getIntExtra("apk_build_count",0);
                downloadManager.setProgressListener(this);
                downloadManager.startDownload(fileStess, fileSize, apkVersion, apkBuildCount, true,null);
            }
        }
    }
}
