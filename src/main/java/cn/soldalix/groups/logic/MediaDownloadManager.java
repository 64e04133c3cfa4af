/*
 * Downloads audio and video attachments into local folders and preloads image attachments into the
 * image loader's caches. cacheMedia picks a folder from the media type and file name, and
 * downloadMedia starts a transfer into a ".tmp" file. onResponse renames that file to its final
 * name and broadcasts success, or retries after a growing delay. retryCounts, keyed by full URL,
 * both blocks duplicate downloads and counts attempts; an entry lives from the first request until
 * success or giving up.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多媒体下载管理类。单例类
 */
public class MediaDownloadManager implements Response.ResponseListener {

	/**
	 * Attempt cap per URL. With the counter starting at 1, a URL is downloaded at most five times
	 * before onResponse gives up.
	 */
	private static final int RETRY_COUNT = 5;
	
	/**
	 * Holds the application context, so the singleton does not keep an Activity alive.
	 */
	private Context appContext;
	/**
	 * Created on the first download and null until then; cleared per URL on success or on giving
	 * up.
	 */
	private HashMap<String, Integer> retryCounts;
	private static MediaDownloadManager instance;
	/**
	 * Shared by every file-name builder, so the same fileId always maps to the same hashed name.
	 */
	private static final com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator keyGenerator = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator();

	private MediaDownloadManager(Context appContext) {
		this.appContext = appContext.getApplicationContext();
	}

	/**
	 * Lazily creates the single shared instance. Only the first caller's context is used; later
	 * arguments are ignored.
	 */
	public static MediaDownloadManager getInstance(Context appContext) {
		if (instance == null) {
			synchronized (MediaDownloadManager.class) {
				if (instance == null) {
					instance = new MediaDownloadManager(appContext);
				}
			}
		}
		return instance;
	}

	/**
	 * Final name is "vc_media_<name>_<MD5-based name of fileId>"; callers in this class pass the
	 * userId as name.
	 */
	private static File buildMediaFile(File path, String fileId, String name) {
		return new File(path, String.format("vc_media_%s_%s", name, keyGenerator.generate(fileId)));
	}

	public static File getMediaFile(String fileId, String name) {
		return buildMediaFile(MGApp.getVideoDir(), fileId, name);
	}

	/**
	 * Same name plus ".tmp". Downloads land here first, so a partly written file never carries the
	 * final name.
	 */
	private static File buildTmpFile(File path, String fileId, String name) {
		return new File(path, String.format("vc_media_%s_%s.tmp", name, keyGenerator.generate(fileId)));
	}

	/**
	 * 获取语音文件缓存文件
	 *
	 * @param media   文件
	 * @param userId  用户id
	 * @return  语音缓存文件
	 */
	public static File getLocalMediaFile(Media media, String userId) {
		// Mirrors cacheMedia's audio path for this user. Returns null for any media not treated as
		// audio.
		String type = media.getType();
		if ("audio".equals(type)
				|| ("file".equals(type) && Utility.isAudioFile(media.getFileName()))) {
			return new File(MGApp.getAudioDir(), String.format("vc_media_%s_%s", userId, keyGenerator.generate(media.getFileId())));
		}
		return null;
	}

	/**
	 * 开始后台下载多媒体文件
	 *
	 * @param media 媒体信息
	 * @param userId 用户id
	 */
	public synchronized void cacheMedia(Media media, String userId) {
		// Returns early when FileUtil.isExternalStorageMounted is false or the fileId is empty.
		if (!FileUtil.isExternalStorageMounted() || StringUtils.isEmpty(media.getFileId())) {
			return;
		}

		// Audio goes to the audio folder and video to the video folder. "file" media is sorted by
		// Utility.isAudioFile or isVideoFile on its name; any other case leaves targetFile null
		// and stops here.
		String type = media.getType();
		File targetFile = null;
		if ("audio".equals(type)) {
			targetFile = MGApp.getAudioDir();
		} else if ("file".equals(type)) {
			String fileName = media.getFileName();
			if (Utility.isAudioFile(fileName)) {
				targetFile = MGApp.getAudioDir();
			} else if (Utility.isVideoFile(fileName)) {
				targetFile = MGApp.getVideoDir();
			}
		} else if ("video".equals(type)) {
			targetFile = MGApp.getVideoDir();
		}
		if (null == targetFile) {
			return;
		}
		downloadMedia(media, targetFile, userId);
	}
	
	private void downloadMedia(Media media, File targetFile, String userId) {
		String fileId = media.getFileId();
		File realFile = buildMediaFile(targetFile, fileId, userId);
		// A non-empty final file counts as already downloaded; a zero-length one is fetched again.
		if (realFile.exists() && realFile.length() > 0) {
			// 已存在
			return;
		}

		String url = UrlHelper.ApiUrls.getFullUrl(fileId);
		// An entry means this URL is already downloading or waiting to retry, so a second request
		// is dropped.
		if (retryCounts != null && retryCounts.containsKey(url)) {
			return;
		}

		if (retryCounts == null) {
			retryCounts = new HashMap<String, Integer>();
		}
		retryCounts.put(url, 1);
		FileTransferManager.DownloadParams params = new FileTransferManager.DownloadParams();
		DownloadTask task = new DownloadTask();
		task.setMedia(media);
		// The mediaType slot carries the userId, which onResponse needs to rebuild the final file
		// name.
		task.setMediaType(userId);
		task.setTargetFile(targetFile);
		params.setTag(task);
		params.setUrl(url);
		File tmp = buildTmpFile(targetFile, fileId, userId);
		params.setTargetPath(tmp.getPath());
		FileTransferManager.getInstance(appContext).download(params, null, null, this);
	}

    /**
     * 后台预加载多媒体图片
     *
     * @param list 多媒体列表
     */
    public void downloadMediaList(ArrayList<Media> list) {
        // list must be non-null. Only images missing from the image loader's disk cache are
        // queued, and an empty or fully cached list starts no thread.
        if (!FileUtil.isExternalStorageMounted()) {
            return;
        }
        ArrayList<Media> medias = null;
        for (Media m : list) {
            String fileId = m.getFileId();
            String url = UrlHelper.ApiUrls.getFullUrl(fileId);
            File cache = DiskCacheUtils.findInCache(url, ImageLoaderUtils.getImageLoader().getDiskCache());
            if (cache == null || !cache.exists()) {
                if (medias == null) {
                    medias = new ArrayList<Media>();
                }
                medias.add(m);
            }
        }

        if (medias != null && !medias.isEmpty()) {
            new Thread(new MediaPreloadTask(appContext, medias)).start();
        }
    }

	@Override
	public void onResponse(Response response) {
		Request request = response.getRequestInfo();
		int requestId = request.getRequestId();
		switch (requestId) {
			// The response for this id is cast to FileTransferManager.DownloadResponse, and its
			// request data holds the DownloadParams built in downloadMedia.
			case 769:
				FileTransferManager.DownloadResponse resp = (FileTransferManager.DownloadResponse) response;
				FileTransferManager.DownloadParams params = (FileTransferManager.DownloadParams) request.getData();
				// Only code 2 takes the success path. Any other code, or a failed rename, falls
				// through to the retry logic.
				if (resp.getCode() == 2) {
					DownloadTask task = (DownloadTask) params.getTag();
					Media media = task.getMedia();
					File targetFile = task.getTargetFile();
					File realFile = buildMediaFile(targetFile, media.getFileId(), task.getMediaType());
					File tmpFile = new File(params.getTargetPath());
					// The rename publishes the finished file. The broadcast carries URL, media id
					// and path, and removing the URL lets it be requested again.
					if (tmpFile.renameTo(realFile)) {
						Intent intent = new Intent("cn.soldalix.classtree.action.DOWNLOAD_VC_MEDIA_SUCCESSFUL");
						intent.putExtra("download_uri", params.getUrl());
						intent.putExtra("media_id", String.valueOf(media.getId()));
						intent.putExtra("path", realFile.getPath());
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
						retryCounts.remove(params.getUrl());
						return;
					}
				}

				String url = params.getUrl();
				// Backoff trace: counter 1 waits 10 s and becomes 2, then 20 s, 30 s and 40 s. A
				// failure arriving with counter 5 removes the entry, giving five attempts in all.
				Integer c = retryCounts.get(url);
				if (c != null && c >= RETRY_COUNT) {
					// 多次试图未成功，放弃吧
					retryCounts.remove(url);
				} else {
					long seconds = (c != null ? c : 1) * 1000 * 10;
					retryCounts.put(url, (c != null ? c : 1) + 1);
					// SystemClock.sleep blocks whichever thread delivers this callback for the
					// whole delay before the same params are re-enqueued.
					SystemClock.sleep(seconds);
					FileTransferManager.getInstance(appContext).download(params,
							null, null, this);
				}
				break;
		}
	}

	/**
	 * Per-download data attached as the params tag so onResponse can rebuild the file names.
	 */
	private class DownloadTask {
		private Media media;
		private File targetFile;
		private String mediaType;

		public File getTargetFile() {
			return targetFile;
		}

		public void setTargetFile(File targetFile) {
			this.targetFile = targetFile;
		}

		public void setMedia(Media media) {
			this.media = media;
		}

		public void setMediaType(String mediaType) {
			this.mediaType = mediaType;
		}

		public Media getMedia() {
			return media;
		}

		public String getMediaType() {
			return mediaType;
		}
	}

	private class MediaPreloadTask implements Runnable {
		private ArrayList<Media> medias;
		private DisplayImageOptions displayOptions;
		private ImageSize imageSize;

		public MediaPreloadTask(Context context, ArrayList<Media> media) {
			this.medias = media;
			DisplayImageOptions.Builder builder =
					ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        	builder.cacheInMemory(true);
        	builder.imageScaleType(ImageScaleType.EXACTLY);
        	// syncLoading(true) is not public in UIL 1.9.5; run() uses loadImageSync instead.
        	builder.cacheOnDisk(true);
        	displayOptions = builder.build();
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			// Uses the longer screen edge as width and the shorter as height, whatever the current
			// orientation.
			imageSize = new ImageSize(Math.max(width, height), Math.min(width, height));
		}

		@Override
		public void run() {
			for (Media m : medias) {
				String fileId = m.getFileId();
				String url = UrlHelper.ApiUrls.getFullUrl(fileId);
				ImageLoaderUtils.getImageLoader().loadImageSync(url, imageSize, displayOptions);
			}
		}
	}
}
