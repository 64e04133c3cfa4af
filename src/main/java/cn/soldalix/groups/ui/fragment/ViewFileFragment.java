/*
 * Opens a file attachment, downloading it first when no complete local copy exists. onCreate reads
 * the arguments. onActivityCreated checks the local file against the expected length or the
 * attachment record's status, and opens it directly when it is complete. Otherwise it picks a
 * target path and either starts the download or first asks the user on non-Wi-Fi connections.
 * FileTransferManager reports progress through onProgress; that is throttled and posted to
 * handler20, which updates the circular progress bar. The final result arrives in handleResponse
 * under request id 769, which sets the activity result and calls openFile. openFile sends audio
 * and video to VideoPlayer and other files to an outside app. When nothing can open the file, it
 * shows a tip and an action button.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TaskRunner;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.CircleProgressBar;

import java.io.File;
import java.util.UUID;

/**
 * 查看文件
 */
@FragmentName("ViewFileFragment")
public class ViewFileFragment extends BaseFragment implements View.OnClickListener, Handler.Callback, Selectable,
        FileTransferManager.ProgressCallback {

    private TextView statusView;
    private TextView nameView;
    private TextView tipView;

    private CircleProgressBar progressBar;
    private TextView progressText;
    private Button actionButton;

    /**
     * Created in startDownload with this fragment as its callback. It carries only what=1 progress
     * messages from onProgress to handleMessage.
     */
    private Handler handler20;
    /**
     * Confirmation dialog shown before a large download on a non-Wi-Fi connection; onDestroyView
     * dismisses it.
     */
    private cn.soldalix.groups.utils.BaseAlertDialog progressDialog13;

    /**
     * Set once a download has started. It stops startDownload from running twice, and tells
     * stopDownload whether the record's status must be changed.
     */
    private boolean downloading;

    private Uri attachmentUri;
    private String attachmentId;
    private String fileName;
    private String downloadUri;
    private String localPath;
    private String appType = "";
    /**
     * Uptime of the last progress message posted, used to allow at most one message every 50 ms.
     */
    private long lastProgressTime;
    /**
     * Expected size in bytes; 0 or less means unknown, so completeness cannot be judged by length.
     */
    private long fileLength;
    private boolean syncPlayTime;
    private boolean fromVs;

    /**
     * Non-null once the attachment row has been loaded. It then switches the transfer key to
     * attachmentId, names the target file with a random UUID, and turns on record status updates.
     */
    private ContentQueries.Attachment fileRecord;

    // 是否允许用wps打开
    private boolean canOpenWithWps;

    /**
     * Set when downloadUri contains "thirdparty_"; handleResponse then also treats result code -5
     * as success.
     */
    private boolean thirdParty;
    /**
     * Passed to FileTransferManager.download; computed in onActivityCreated from the expected and
     * current file lengths.
     */
    private boolean restartDownload;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_file, container, false);
    }

    /**
     * Inserts a spacer view at index 0 of the root, which must be a RelativeLayout or the cast
     * fails. The value passed as color is given to the spacer's LayoutParams as its height.
     * Returns false when the layout has no title bar.
     */
    @Override
    protected boolean setTitleBarColor(View content, int color) {
        View titleBar = content.findViewById(R.id.title_bar);
        if (titleBar == null) {
            return false;
        }

        View statusView = new View(content.getContext());
        statusView.setId(R.id.status_view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, color);
        ((RelativeLayout) content).addView(statusView, 0, params);

        // set title layout params
        RelativeLayout.LayoutParams textBarParams = (RelativeLayout.LayoutParams)
                titleBar.getLayoutParams();
        // Places the title bar below the spacer so the spacer does not cover it.
        textBarParams.addRule(RelativeLayout.BELOW, R.id.status_view);

        if (content instanceof MGRelativeLayout) {
            ((MGRelativeLayout) content).setTranslucentStatus(color);
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.title_bar), R.drawable.transparent);
        // With from_vs, a separate cancel button is shown; otherwise the title bar's left button
        // gets the cancel text. Both lead to the back path in onClick.
        if (fromVs) {
            View cancelBtn = view.findViewById(R.id.cancelBtnId);
            ViewUtil.setVisible(cancelBtn);
            if (cancelBtn != null)
            cancelBtn.setOnClickListener(this);
        } else
        UIAction.setLeftTitleButton(view, R.string.cancel, this);

        progressBar = (CircleProgressBar) view.findViewById(R.id.progress);
        nameView = (TextView) view.findViewById(R.id.name);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        statusView = (TextView) view.findViewById(R.id.status);
        actionButton = (Button) view.findViewById(R.id.button);
        // The action button only becomes visible after openFile fails to open the file.
        actionButton.setOnClickListener(this);

        tipView = (TextView) view.findViewById(R.id.tip);
        // Lets the tip text scroll when it is longer than its view.
        tipView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without external storage nothing can be downloaded or opened, so the activity finishes
        // before the arguments are read.
        if (!Utility.checkSdcardAvailable(getActivity())) {
            getActivity().finish();
            return;
        }

        Bundle b = getArguments();
        if (b != null) {
            attachmentUri = b.getParcelable("attachment_uri");
            attachmentId = b.getString("attachment_id");
            downloadUri = b.getString("download_uri");
            fileName = b.getString("filename");
            fileLength = b.getLong("length");
            // Checking containsKey keeps the "" default when the key is absent, instead of getting
            // null.
            if (b.containsKey("appType")) {
                appType = b.getString("appType");
            }
            syncPlayTime = b.getBoolean("sync_play_time", false);
            fromVs = b.getBoolean("from_vs", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the mock session; onDestroyView ends it.
        if (MGApp.getInstance().isMockEnabled()) {
            MGApp.getInstance().onSessionStart(getAppContext());
        }
        boolean success = false;
        if (!StringUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (file.exists() && !file.isDirectory()) {
                if (StringUtils.isEmpty(fileName)) {
                    fileName = file.getName();
                }
                // && binds tighter than ||, so the file counts as complete if its length matches a
                // known positive length, or if there is nothing to download (no attachment id and
                // no download uri). For example, fileLength 2048 with a 2048-byte file gives
                // success; fileLength 0 with downloadUri set does not.
                success = fileLength > 0 && file.length() == fileLength
                        || attachmentId == null && StringUtils.isEmpty(downloadUri);
            }
        }

        // Falls back to the attachment record, which supplies name, size, local and remote URIs.
        // If the record is missing, the fragment closes.
        if (!success && attachmentUri != null && attachmentId != null) {
            ContentQueries.Attachment attachment = ContentQueries.Attachment.queryByAId(getActivity(), attachmentUri, attachmentId, getCurrentUserId());
            if (attachment == null) {
                finishCurrent();
                return;
            }

            fileName = attachment.getName();
            String size = attachment.getSize();
            if (!StringUtils.isEmpty(size)) {
                // A size that cannot be parsed leaves the earlier fileLength in place.
                try {
                    fileLength = Long.parseLong(size);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            localPath = attachment.getLocalUri();
            downloadUri = attachment.getRemoteUri();
            fileRecord = attachment;

            if (!StringUtils.isEmpty(localPath)) {
                File file = new File(localPath);
                if (file.exists() && !file.isDirectory()) {
                    // With a known length the file's length decides; with an unknown length the
                    // record's status must already be 100.
                    success = fileLength > 0 ? (file.length() == fileLength) : (fileRecord.getLocalStatus() == 100);
                    if (success) {
                        // 本地文件状态和数据库记录不一致, 尝试修复文件状态
                        if (fileRecord.getLocalStatus() != 100) {
                            Bundle args = getArguments();
                            // fix_local_status defaults to true, also when there are no arguments.
                            // In that case the record's status is rewritten to 100 in the
                            // background, and the activity result carries the same extras as after
                            // a finished download.
                            boolean fixLocalStatus = args == null || args.getBoolean("fix_local_status", true);
                            if (fixLocalStatus) {
                                TaskRunner.execute(new AsyncTask() {

                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        ContentQueries.Attachment.resetStatusByAId(getActivity(), attachmentUri, attachmentId, getCurrentUserId(), 100);
                                        return null;
                                    }
                                });
                                Intent data = new Intent();
                                data.putExtra("local_uri", localPath);
                                data.putExtra("download_uri", downloadUri);
                                if (attachmentId != null) {
                                    data.putExtra("attachment_id", attachmentId);
                                }
                                getActivity().setResult(Activity.RESULT_OK, data);
                            }
                        }
                    }
                }
            }
        }

        // the local file is complete: open it without downloading
        if (success) {
            // Progress and status are set to complete before opening, so if no app can open the
            // file the screen still shows the finished load with the tip below it.
            nameView.setText(StringUtils.nullToEmpty(fileName));
            updateProgress(100);
            updateStatus(2);
            openFile();
            return;
        }

        // Without a local copy or a download URI there is nothing to fetch, so the fragment
        // closes.
        if (StringUtils.isEmpty(downloadUri)) {
            finishCurrent();
            return;
        }

        // With a record, the target gets a UUID name with its hyphens removed. Without one, it
        // gets the MD5 of downloadUri, so the same URL always maps to the same file. The extension
        // of fileName is appended, so "report.pdf" gives a name ending in ".pdf".
        if (StringUtils.isEmpty(localPath)) {
            String ext = Utility.getFileExtension(fileName);
            File dest = fileRecord != null ? new File(MGApp.getFileDir(), UUID.randomUUID().toString().replaceAll("\\-", "")) :
                    new File(MGApp.getFileDir(), new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator().generate(downloadUri));
            localPath = dest.getPath();
            if (!StringUtils.isEmpty(ext)) {
                localPath = String.format("%s.%s", localPath, ext);
            }
        }

        File file = new File(localPath);
        // A download is needed when the length is unknown or differs from the file on disk. For
        // example, fileLength 1000 with no file yet gives length() 0, so it downloads.
        boolean download = fileLength == 0 || fileLength != file.length();
        // This is true when the length is unknown or the file is no longer than expected. delete()
        // runs only when fileLength > 0 and the file is larger than expected; the result is then
        // true only if the delete succeeded.
        restartDownload = (fileLength <= 0) || (file.length() <= fileLength) || file.delete();
        nameView.setText(StringUtils.nullToEmpty(fileName));
        if (download) {
            // 100 * 1024 = 102400 bytes. On a connection that is neither Wi-Fi nor Ethernet, files
            // at least that large ask first; an unknown length (0) never asks.
            if (!Utility.isWifiOrEthernetConnected(getActivity()) && fileLength >= (100 * 1024)) {
                showDownloadAlert();
            } else {
                startDownload();
            }
            // Shows the progress of a partial file already on disk, e.g. 51200 of 102400 bytes
            // gives 50.
            if (fileLength > 0) {
                updateProgress((int) ((file.length() * 100) / fileLength));
            }
        } else {
            onDownloadComplete();
        }
    }

    private synchronized void startDownload() {
        if (downloading) {
            return;
        }

        if (!downloadUri.startsWith("http")) {
            String url;
            if (downloadUri.contains("thirdparty_")) {
                thirdParty = true;
                url = UrlHelper.ApiUrls.getDownloadUrl(downloadUri, fileName);
            } else if (!downloadUri.contains("/")) {
                url = UrlHelper.ApiUrls.getFullUrl(downloadUri);
            } else {
                url = String.format("http://%s", downloadUri);
            }

            downloadUri = url;
        }
        if (handler20 == null) {
            handler20 = new Handler(this);
        }

        FileTransferManager.DownloadParams params = new FileTransferManager.DownloadParams();
        params.setUrl(downloadUri);
        params.setUserId(getCurrentUserId());
        params.setSize(fileLength);
        params.setUri(attachmentUri);
        params.setAccountId(attachmentId);
        params.setTargetPath(localPath);

        ensureHandler();
        FileTransferManager ftm = FileTransferManager.getInstance(getActivity());
        // 769 is the request id handleResponse matches. The transfer key is attachmentId when a
        // record exists and downloadUri otherwise; stopDownload must cancel with the same key.
        ftm.download(params, 769, this, null,
                false, restartDownload, fileRecord != null ? attachmentId : downloadUri, new WeakRefResponseListener(this));

        downloading = true;

        if (fileRecord != null) {
            // The record gets the target path and status 1 as the download starts.
            ContentQueries.Attachment.updateLocalUriAndStatus(getActivity(), attachmentUri, attachmentId, getCurrentUserId(), localPath, 1);
        }
        updateStatus(1);
    }

    /** 停止下载 */
    private void stopDownload() {
        FileTransferManager ftm = FileTransferManager.getInstance(getActivity());
        // Uses the same key choice as startDownload. The record's status is changed only when a
        // download actually started.
        ftm.cancelDownload(fileRecord != null ? attachmentId : downloadUri);

        if (fileRecord != null && downloading) {
            ContentQueries.Attachment.updateStatusByAId(getActivity(), attachmentUri, attachmentId, getCurrentUserId(), -1, 1);
        }
    }

    /**
     * Cancels any transfer even if none was started, then returns false so back handling carries
     * on as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (!StringUtils.isEmpty(downloadUri)) {
            stopDownload();
        }
        return false;
    }

    /**
     * 1 shows the loading text, 2 the done text, and any other value (0 after a failed response)
     * the failed text.
     */
    private void updateStatus(int status) {
        if (1 == status) {
            statusView.setText(R.string.view_file_loading);

        } else if (2 == status) {
            statusView.setText(R.string.view_file_load_done);

        } else {
            statusView.setText(R.string.view_file_load_failed);
        }
    }

    /**
     * Guarded because it can run from handler20 after the fragment is detached; 42 is shown as
     * "42%".
     */
    private void updateProgress(int progress) {
        if (!isAdded()) {
            return;
        }
        progressBar.setProgress(progress);
        progressText.setText(String.format("%d%%", progress));
    }

    /**
     * Reports with max of 0 or less are ignored. At most one percentage is posted every 50 ms, and
     * values in between are dropped; for example 3000 of 12000 bytes posts 25. The view update
     * runs on handler20's thread, the one that created it in startDownload.
     */
    @Override
    public void onProgress(Object addParam, long progress, int id, long max) {
        if (!isAdded()) {
            return;
        }
        if (max > 0) {
            long current = SystemClock.uptimeMillis();
            if (current - lastProgressTime > 50) { // 50ms
                handler20.obtainMessage(1, (int) ((progress * 100) / max), 0).sendToTarget();
                lastProgressTime = current;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what=1 (progress) is handled; other messages return false to the default handling.
        if (msg.what != 1) {
            return false;
        }
        updateProgress(msg.arg1);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
            case R.id.cancelBtnId:
                getActivity().onBackPressed();
                break;
            case R.id.button:
                // For a file that is not a document, it asks the system to open it with any app
                // ("*" type). For a document, it opens the viewer's download page in the browser
                // and leaves the screen.
                if (!canOpenWithWps) {
                    FileUtil.openFile(getActivity(), new File(localPath), "*", false);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mo.wps.cn/"));
                    startActivity(i);
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // The base class sees every response first; this fragment acts only on request 769 while
        // it is attached.
        super.handleResponse(response);

        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int what = request.getRequestId();
        if (what == 769) {
            FileTransferManager.DownloadResponse r = (FileTransferManager.DownloadResponse) response;
            int code = r.getCode();
            // Code 2 means the download finished; for third-party downloads -5 is also accepted.
            // local_uri is taken from the request's own target path.
            if (2 == code || (thirdParty && -5 == code)) {
                Intent data = new Intent();
                data.putExtra("local_uri", ((FileTransferManager.DownloadParams) request.getData()).getTargetPath());
                data.putExtra("download_uri", downloadUri);
                if (attachmentId != null) {
                    data.putExtra("attachment_id", attachmentId);
                }
                getActivity().setResult(Activity.RESULT_OK, data);
                onDownloadComplete();
            } else {
                // Any other code shows the failed status and leaves the progress bar where it
                // stopped.
                updateStatus(0);
            }

        }
    }

    private void onDownloadComplete() {
        // Removes throttled progress messages still pending, so a stale lower percentage cannot
        // overwrite the 100 set next.
        if (handler20 != null) {
            handler20.removeMessages(1);
        }
        updateProgress(100);
        updateStatus(2);
        openFile();
    }

    private void openFile() {
        // Audio is detected by MIME type and video by file name; both go to VideoPlayer. In
        // dual-panel mode the fragment closes before the launch, otherwise after it.
        String mimeType = FileUtil.getMimeType(fileName);
        boolean isMusicFlag = mimeType != null && mimeType.contains("audio/");
        if (Utility.isVideoFile(fileName) || isMusicFlag) {
            if (isInDualPanel()) {
                finishCurrent();
            }
            Intent i;
            // Without an attachment id the player gets only the local path and name; otherwise it
            // also gets the record's URI, appType and syncPlayTime.
            if (StringUtils.isEmpty(attachmentId)) {
                i = VideoPlayer.newLocalIntent(getActivity(), localPath, fileName);
            } else {
                i = VideoPlayer.newIntent(getActivity(), attachmentUri, appType, localPath, fileName, attachmentId, syncPlayTime);
            }
            startActivity(i);
            if (!isInDualPanel()) {
                finishCurrent();
            }
        } else {
            File destFile = new File(localPath);
            // If the file opens, the fragment closes. If it fails, the fragment stays open and
            // canOpenWithWps decides which tip and action button are shown.
            boolean success = FileUtil.openFile(getActivity(), destFile, FileUtil.getMimeType(fileName), false);
            if (!success) {
                canOpenWithWps = FileUtil.isDocument(getActivity(), fileName);
                if (canOpenWithWps) {
                    showWpsNotInstalled();
                } else {
                    showOpenFailed();
                }
            }else {
                finishCurrent();
            }
        }

    }

    private void showOpenFailed() {
        tipView.setText(R.string.view_file_cant_open);
        tipView.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.view_file_action_open_by_other_apps);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void showWpsNotInstalled() {
        tipView.setText(R.string.view_file_wps_not_installed);
        tipView.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.view_file_action_download_wps);
        actionButton.setVisibility(View.VISIBLE);
    }

    /** 下载提示框 */
    private void showDownloadAlert() {

        // Touching outside does not close the dialog. Cancel (the negative button or back)
        // triggers the activity's back handling, which runs onBackPressed and stopDownload; OK
        // starts the download. The message includes the readable file size.
        progressDialog13 = UIAction.createCommonDialog(getActivity());
        progressDialog13.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
        progressDialog13.setMessage(getString(R.string.view_file_download_runoff_alert, Utility.bytesToSize(fileLength)));
        progressDialog13.setCanceledOnTouchOutside(false);
        progressDialog13.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        });
        progressDialog13.setButton(DialogInterface.BUTTON_POSITIVE , getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        progressDialog13.setButton(DialogInterface.BUTTON_NEGATIVE , getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        progressDialog13.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the mock session started in onActivityCreated, and dismisses a dialog that is still
        // showing before the view goes away.
        if (MGApp.getInstance().isMockEnabled()) {
            MGApp.getInstance().onSessionEnd(getAppContext());
        }
        if (progressDialog13 != null && progressDialog13.isShowing()) {
            progressDialog13.dismiss();
        }
    }
}
