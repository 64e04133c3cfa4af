/*
 * Hosts the subject-publishing fragment and feeds it NFC tag IDs. createIntent packs the group
 * number, name and type as extras. createDefaultFragment builds the fragment from the launching
 * intent and keeps it in the fragment field. The pending intent from createNfcPendingIntent
 * targets this activity with SINGLE_TOP, so a discovered tag arrives through onNewIntent, which
 * turns the tag ID into hex and hands it to the kept fragment.
 */
package cn.soldalix.groups.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.UIAction;

public class PublishSujectMesurementActivity extends MGBaseFragmentActivity
{
	private PublishSubjectFragment fragment;

	public static Intent createIntent(Context context, String title,int type,String groupNumber)
	{
		Intent intent = new Intent(context, PublishSujectMesurementActivity.class);

		intent.putExtra("group_number", groupNumber);
		intent.putExtra("group_name", title);
		intent.putExtra("type", type);

		return intent;
	}

	@Override
	protected PendingIntent createNfcPendingIntent() {
		return PendingIntent.getActivity(this, 0, new Intent(this, PublishSujectMesurementActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	static String bytesToHex(byte[] src, int off, int len)
	{
		String hex = "";
		int i = 0;
		while (i < len)
		{
			// Formatting a Byte with %02x gives its unsigned two-digit value, so the bytes 0x0A
			// and 0xFF give "0a" then "ff", which is uppercased to "0AFF".
			hex += String.format("%02x", Byte.valueOf(src[(i + off)]));
			i += 1;
		}
		return hex.toUpperCase();
	}

	@Override
	protected Fragment createDefaultFragment() {
		fragment = getFragmentFromIntent(PublishSubjectFragment.class, getIntent());
		return fragment;
	}

	@Override
	public void onBackPressed() {
		if (!UIAction.isLandscape(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if("android.nfc.action.TECH_DISCOVERED".equals(action)){
			String userName = UserInfo.getInstance().getUserName();
			// Tags are ignored while UserInfo has no user name, and also before the fragment field
			// is set.
			if(null!=userName){
				byte[] nfcId = intent.getByteArrayExtra("android.nfc.extra.ID");
				if(null!= nfcId && nfcId.length > 0){
					String data = bytesToHex(nfcId, 0, nfcId.length);
					if(null!=fragment)
						fragment.refreshItem(data);
				}
			}
		}
	}
}
