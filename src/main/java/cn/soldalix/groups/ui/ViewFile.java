/*
 * Provides intent builders for the file viewer, whose content is a ViewFileFragment created from
 * the intent. newIntent adds CLEAR_TOP and stores the attachment uri and the path only when they
 * are non-null; the path goes under the attachment_id key. newIntentWithDownload extends that
 * intent with the download uri, local uri and filename when non-null, and always writes length.
 * The remaining helpers set single flags and return the intent for chaining.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewFileFragment;
import cn.soldalix.groups.utils.UIAction;

public class ViewFile extends MGBaseFragmentActivity {
	public static Intent newIntent(Context context, Uri attachmentUri, String path) {
		Intent intent = new Intent(context, ViewFile.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (attachmentUri != null) {
			intent.putExtra("attachment_uri", attachmentUri);
		}
		if (path != null) {
			// The path is stored under the attachment_id key, the same key VideoPlayer uses for an
			// id.
			intent.putExtra("attachment_id", path);
		}

		return intent;
	}

	public static Intent newIntentWithDownload(Context context, Uri attachmentUri, String path,
											   String downloadUri, String localUri, String filename, long length) {
		Intent intent = newIntent(context, attachmentUri, path);
		if (downloadUri != null) {
			intent.putExtra("download_uri", downloadUri);
		}
		if (localUri != null) {
			intent.putExtra("local_uri", localUri);
		}
		if (filename != null) {
			intent.putExtra("filename", filename);
		}
		// Written even when it is zero, so the viewer always receives a length with this builder.
		intent.putExtra("length", length);
		return intent;
	}

	public static Intent putAppType(Intent intent, String value) {
		return intent.putExtra("appType", value);
	}

	public static Intent putFixLocalStatus(Intent intent, boolean fixLocalStatus) {
		return intent.putExtra("fix_local_status", fixLocalStatus);
	}

    public static Intent putFromVs(Intent intent, boolean value) {
        return intent.putExtra("from_vs", value);
    }

	public static Intent putSyncPlayTime(Intent intent, boolean value) {
		return intent.putExtra("sync_play_time", value);
	}


	public static ViewFileFragment getFragment(Intent intent) {
		return getFragmentFromIntent(ViewFileFragment.class, intent);
	}

	@Override
	protected boolean isNotFragmentHost() {
		// Read at runtime: it is true when the user's default flag or the app's mock mode is on,
		// so this can differ from launch to launch.
		return UserInfo.isDefaultFlagEnabled() || MGApp.getInstance().isMockEnabled();
	}

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only when UIAction finds no active content fragment; otherwise
        // the key is ignored here.
        if (!UIAction.hasActiveContentFragmentInActivity(this)) {
            super.onBackPressed();
        }
    }
}
