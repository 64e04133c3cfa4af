/*
 * Opens a file or media item for viewing. It prefers a complete local copy and otherwise hands off
 * to the ViewFile activity, passing the id, URL, path, name and size it needs to download. A local
 * copy counts as complete only when it exists, is a regular file, and its length equals the
 * expected size, which must be positive. The entry points differ in how the fallback activity is
 * started and which extra flags go on the intent; openMedia also routes video to VideoPlayer.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewFile;
import cn.soldalix.groups.ui.base.BaseFragment;

import java.io.File;

/**
 * 文件查看入口
 */
public class FileViewLauncher {

    /**
     * 文件查看的入口
     *
     * @param context      上下文
     * @param settingsUri  设置Uri
     * @param fileId       文件id
     * @param url          文件的URL
     * @param localPath    本地路径
     * @param fileName     文件名
     * @param fileSize     文件大小
     * @param fixLocalStatus 修复本地状态
     */
    public static void openFile(Context context, Uri settingsUri,
                                String fileId, String url, String localPath,
                                String fileName, long fileSize, boolean fixLocalStatus) {

        File file = StringUtils.isEmpty(localPath) ? null : new File(localPath);
        // A null or empty path, a size of 0 or less, or a length mismatch (1024 expected, 1000 on
        // disk) fails the check and leads straight to ViewFile.
        final boolean validateLocalFile = file != null && file.exists() && file.isFile() && fileSize > 0
                && fileSize == file.length();
        if (validateLocalFile) {
            // The MIME type is derived from the name, so a missing name falls back to the local
            // file's own name. That replaced name is also what ViewFile receives if opening fails.
            if (StringUtils.isEmpty(fileName)) {
                fileName = file.getName();
            }
            final String type = FileUtil.getMimeType(fileName);
            // When FileUtil.openFile reports failure, control falls through to ViewFile.
            if (FileUtil.openFile(context, file, type, false)) {
                return;
            }
        }

        Intent viewFile = ViewFile.newIntentWithDownload(context, settingsUri, fileId, url, localPath, fileName, fileSize);
        ViewFile.putFixLocalStatus(viewFile, fixLocalStatus);
        // Started as a plain activity, so no result comes back; the ForResult variants below start
        // it from the fragment with a request code.
        context.startActivity(viewFile);
    }

    /**
     * 文件查看的入口
     *
     * @param fragment      Fragment
     * @param settingsUri  设置Uri
     * @param fileId       文件id
     * @param url          文件的URL
     * @param localPath    本地路径
     * @param fileName     文件名
     * @param fileSize     文件大小
     * @param fixLocalStatus 修复本地状态
     * @param requestCode  请求码
     */
    public static void openFileForResult(BaseFragment fragment, Uri settingsUri,
                                         String fileId, String url, String localPath,
                                         String fileName, long fileSize, boolean fixLocalStatus, int requestCode) {

        File file = StringUtils.isEmpty(localPath) ? null : new File(localPath);
        final boolean validateLocalFile = file != null && file.exists() && file.isFile() && fileSize > 0
                && fileSize == file.length();
        if (validateLocalFile) {
            if (StringUtils.isEmpty(fileName)) {
                fileName = file.getName();
            }
            final String type = FileUtil.getMimeType(fileName);
            if (FileUtil.openFile(fragment.getActivity(), file, type, false)) {
                return;
            }
        }

        Intent viewFile = ViewFile.newIntentWithDownload(fragment.getActivity(), settingsUri,
                fileId, url, localPath, fileName, fileSize);
        ViewFile.putFixLocalStatus(viewFile, fixLocalStatus);

        // Results for requestCode arrive in the fragment's onActivityResult.
        fragment.startActivityForResult(viewFile, requestCode);
    }

    /**
     * 文件查看的入口
     *
     * @param fragment      Fragment
     * @param settingsUri  设置Uri
     * @param fileId       文件id
     * @param url          文件的URL
     * @param localPath    本地路径
     * @param fileName     文件名
     * @param fileSize     文件大小
     * @param fixLocalStatus 修复本地状态
     * @param requestCode  请求码
     * @param fromVs 来源标记
     */
    public static void openFileForResultWithOption(BaseFragment fragment, Uri settingsUri, String fileId, String url,
                                                   String localPath, String fileName, long fileSize,
                                                   boolean fixLocalStatus, int requestCode, boolean fromVs) {

        File file = StringUtils.isEmpty(localPath) ? null : new File(localPath);
        final boolean validateLocalFile = file != null && file.exists() && file.isFile() && fileSize > 0
                && fileSize == file.length();
        if (validateLocalFile) {
            if (StringUtils.isEmpty(fileName)) {
                fileName = file.getName();
            }
            final String type = FileUtil.getMimeType(fileName);
            if (FileUtil.openFile(fragment.getActivity(), file, type, false)) {
                return;
            }
        }

        Intent viewFile = ViewFile.newIntentWithDownload(fragment.getActivity(), settingsUri,
                fileId, url, localPath, fileName, fileSize);
        // The only difference from openFileForResult: the fromVs flag is added to the intent.
        ViewFile.putFromVs(viewFile, fromVs);
        ViewFile.putFixLocalStatus(viewFile, fixLocalStatus);

        fragment.startActivityForResult(viewFile, requestCode);
    }

    /**
     * 媒体文件查看入口，视频交给播放器处理
     *
     * @param fragment      Fragment
     * @param settingsUri  设置Uri
     * @param mediaId      媒体ID
     * @param url          文件的URL
     * @param localPath    本地路径
     * @param mediaName    文件名
     * @param mediaSize    媒体大小
     * @param fixLocalStatus 修复本地状态
     * @param appType      appType
     * @param requestCode  请求码
     */
    public static void openMedia(BaseFragment fragment, Uri settingsUri,
                                String mediaId, String url, String localPath, String mediaName, long mediaSize,
                                boolean fixLocalStatus, String appType, boolean syncPlayTime, boolean isLocalResource, int requestCode) {
        File file = StringUtils.isEmpty(localPath) ? null : new File(localPath);
        FragmentActivity context = fragment.getActivity();
        // isLocalResource skips the local-file check and also the remote video route below, so
        // such items always go to ViewFile.
        final boolean validateLocalFile = !isLocalResource && file != null && file.exists() && file.isFile() && mediaSize > 0
                && mediaSize == file.length();
        if (validateLocalFile) {
            if (StringUtils.isEmpty(mediaName)) {
                mediaName = file.getName();
            }
            // A verified local video opens in VideoPlayer from the local path and is started
            // without a request code.
            if (!StringUtils.isEmpty(mediaName) && Utility.isVideoFile(mediaName)) {
                fragment.startActivity(VideoPlayer.newIntent(context, settingsUri, appType, localPath,
                        mediaName, mediaId, syncPlayTime));
                return;
            }
            final String type = FileUtil.getMimeType(mediaName);
            if (FileUtil.openFile(context, file, type, false)) {
                return;
            }
        }

        // Otherwise a video with a URL plays in VideoPlayer from that URL. Everything else,
        // including local files that failed to open, goes to ViewFile.
        if (!isLocalResource && !StringUtils.isEmpty(url) && Utility.isVideoFile(mediaName)) {
            fragment.startActivity(VideoPlayer.newIntent(context, settingsUri, appType, url,
                    mediaName, mediaId, syncPlayTime));
            return;
        }

        Intent viewFile = ViewFile.newIntentWithDownload(context, settingsUri, mediaId, url, localPath, mediaName, mediaSize);
        ViewFile.putFixLocalStatus(viewFile, fixLocalStatus);
        // appType and syncPlayTime are passed on to ViewFile as intent extras.
        ViewFile.putAppType(viewFile, appType);
        ViewFile.putSyncPlayTime(viewFile, syncPlayTime);
        fragment.startActivityForResult(viewFile, requestCode);
    }
}
