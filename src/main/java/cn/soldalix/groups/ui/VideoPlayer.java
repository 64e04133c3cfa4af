/*
 * Provides intent builders and extra setters for the video player, whose screen is a
 * VideoPlayerFragment built from the intent. newIntent writes path, title, attachment id and uri,
 * app type and the play-time sync flag. newIntentWithFileId adds file_id on top of that.
 * newLocalIntent sets only path and title and adds FLAG_ACTIVITY_NEW_TASK, which allows a start
 * from a context that is not an activity. The put and set helpers write single extras and, except
 * putExtraUrl, return the intent for chaining.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.VideoPlayerFragment;

public class VideoPlayer extends MGBaseFragmentActivity {

	public static Intent newIntent(Context context, Uri attachmentUri, String appType,
								   String path, String name, String id, boolean syncPlayTime) {
		Intent intent = new Intent(context, VideoPlayer.class);
		intent.putExtra("path", path);
		intent.putExtra("title", name);
		intent.putExtra("attachment_id", id);
		intent.putExtra("sync_play_time", syncPlayTime);
		intent.putExtra("attachment_uri", attachmentUri);
        intent.putExtra("appType", appType);
		return intent;
	}



	public static Intent newIntentWithFileId(Context context, Uri attachmentUri, String appType,
								   String path, String name, String id, boolean syncPlayTime, String fileId) {
		Intent intent = newIntent(context, attachmentUri, appType, path, name, id, syncPlayTime);
		intent.putExtra("file_id", fileId);
		return intent;
	}

	public static Intent newLocalIntent(Context context, String path, String name) {
		Intent intent = new Intent(context, VideoPlayer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("path", path);
		intent.putExtra("title", name);
		return intent;
	}

	public static Intent putLandscape(Intent intent, boolean value) {
		return intent.putExtra("landscape", value);
	}

	/**
	 * Unlike the other helpers, this one returns nothing, so it can't be chained.
	 */
	public static void putExtraUrl(Intent intent, String name) {
		intent.putExtra("extra_url", name);
	}

	/** Whether the player offers a download; this player offers none, so the value is only carried. */
	public static Intent setShowDownload(Intent intent, boolean value) {
		return intent.putExtra("show_download", value);
	}

	public static Intent putSyncPlayTime(Intent intent, boolean value) {
		// Writing the same key again replaces the value that newIntent stored.
		return intent.putExtra("sync_play_time", value);
	}

	public static VideoPlayerFragment getFragment(Intent intent) {
		return getFragmentFromIntent(VideoPlayerFragment.class, intent);
	}

	@Override
	protected boolean isNotFragmentHost() {
		// Returns true, and the fragment comes from createDefaultFragment below.
		return true;
	}

	@Override
	protected Fragment createDefaultFragment() {
		// Builds the fragment from the current intent, so the extras set by the helpers above are
		// its input.
		return getFragment(getIntent());
	}
}
