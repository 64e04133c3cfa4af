/*
 * Hosts a VideoChatFragment in the content frame, passing the launch intent's extras (the message
 * JSON under json_string) as its arguments. onCreate adds no fragment when a VideoChatFragment is
 * already first in the manager or one tagged saved_state exists, so recreation does not stack a
 * second call screen. A new intent delivered to a running instance goes to the fragment's
 * rejectCall. Back is ignored while UIAction reports an active content fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.VideoChatFragment;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public class VideoChat extends MGBaseFragmentActivity {

	public static Intent newIntent(Context context, Message message) {
		Intent intent = new Intent(context, VideoChat.class);
		intent.putExtra("json_string", message.toJsonString());
		return intent;
	}

	@Override
	public void onBackPressed() {
		if (!UIAction.hasActiveContentFragmentInActivity(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fs = fm.getFragments();
		if (Utility.isNotEmpty(fs)) {
			Fragment f = fs.get(0);
			if (f instanceof VideoChatFragment) {
				return;
			}
		}
		Fragment f = fm.findFragmentByTag("saved_state");
		if (f == null) {
			f = new VideoChatFragment();
			f.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(R.id.content_frame, f, "saved_state").commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		VideoChatFragment f = (VideoChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Only a fragment that is still attached receives the new intent; otherwise the intent is
		// dropped.
		if (f != null && f.isAdded()) {
			f.rejectCall(intent);
		}
	}
}
