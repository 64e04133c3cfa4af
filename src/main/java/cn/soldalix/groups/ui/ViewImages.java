/*
 * Opens an image viewer in one of three modes: type 1 shows one message's images from curr_index,
 * type 2 pages through a chat session starting at a given message, and a third builder passes an
 * explicit list of ViewImage parcelables with no type extra. Every builder sets title bar strategy
 * 9. The screen is a ViewImagesFragment created from the intent. finish applies the viewer's own
 * exit animation pair. When the app feature flag is on, onCreate follows the sensor for
 * orientation only if the system auto-rotate setting is on.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;

import java.util.ArrayList;

public class ViewImages extends MGBaseFragmentActivity {

	public static Intent newIntentForMessage(Context context, String msgId, int position) {
		Intent intent = new Intent(context, ViewImages.class).
				putExtra("type", 1).
				putExtra("msg_id", msgId).
				putExtra("curr_index", position);

		// All three builders use strategy 9. A caller can override it afterwards, because putExtra
		// replaces the value for the same key.
		putTitleBarStrategy(intent, 9);
		return intent;
	}

	public static Intent newIntentForSession(Context context, String sessionType, String userId,
											 String sessionId, String msgId) {

		Intent intent = new Intent(context, ViewImages.class).
				putExtra("type", 2).
				putExtra("im_session_type", sessionType).
				putExtra("with_user_id", userId).
				putExtra("im_session_id", sessionId).
				putExtra("im_curr_msg_id", msgId);

		putTitleBarStrategy(intent, 9);
		return intent;
	}

	/**
	 * Carries no type extra, unlike the message and session builders.
	 */
	public static Intent newIntentForImages(Context context, ArrayList<ViewImage> images, int position) {
		Intent intent = new Intent(context, ViewImages.class).
				putParcelableArrayListExtra("images", images).
				putExtra("curr_index", position);

		putTitleBarStrategy(intent, 9);
		return intent;
	}



	public static Intent putTitleBarStrategy(Intent intent, int strategy) {
		return intent.putExtra("title_bar_strategy", strategy);
	}

	public static Intent putSaveEnabled(Intent intent, boolean value) {
		return intent.putExtra("save_enabled", value);
	}

	/** A read-only viewer offers no long-press actions on its images. */
	public static Intent setReadOnly(Intent intent, boolean readOnly) {
		// Stored inverted under long_clickable: setReadOnly(intent, true) writes false.
		return intent.putExtra("long_clickable", !readOnly);
	}

	/** Marks a viewer opened from a chat session. */
	public static Intent setFromChat(Intent intent, boolean fromChat) {
		return intent.putExtra("from_chat", fromChat);
	}

	public static Intent putShowIndexBar(Intent intent, boolean value) {
		return intent.putExtra("show_index_bar", value);
	}

	public static ViewImagesFragment getFragment(Intent intent) {
		return getFragmentFromIntent(ViewImagesFragment.class, intent);
	}

	@Override
	protected boolean isNotFragmentHost() {
		// True only while the user's default flag is on, and it is checked on each launch.
		return UserInfo.isDefaultFlagEnabled();
	}

	@Override
	protected Fragment createDefaultFragment() {
		return getFragment(getIntent());
	}

	@Override
	public void finish() {
		super.finish();
		// Overriding finish makes every close path use this animation pair, and calling it right
		// after super.finish applies it to this close.
		overridePendingTransition(R.anim.view_images_open_exit, R.anim.view_images_close_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With the feature flag off, the orientation from the manifest is left unchanged.
		if (MGApp.getInstance().isFeatureEnabled()) {
			// 判断系统是否开启了自动旋转功能
			try {
				// If the setting is missing, getInt throws and the empty catch keeps the current
				// orientation.
				if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
					// 开启了就跟随传感器旋转
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} catch (Exception e) {
			}
		}
	}
}
