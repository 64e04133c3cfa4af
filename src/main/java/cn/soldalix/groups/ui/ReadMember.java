package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ReadMemberFragment;

/**
 * 阅读详情列表页
 * 
 */
public class ReadMember extends MGBaseFragmentActivity{

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @param msgId 信息id
	 * @param groupNumber
	 * @param type 标志
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context, String msgId, String groupNumber, String type) {
		Intent intent = new Intent(context, ReadMember.class);
		intent.putExtra("msg_id", msgId);
		intent.putExtra("group_number", groupNumber);
        // "type" is stored as a String here, so readers must use getStringExtra for it.
        intent.putExtra("type", type);
		return intent;
	}

	/**
	 * 设置标题
	 * 
	 * @param intent {@link Intent#Intent()}
	 * @param subTitle 标题
	 */
	public static void setSubTitle(Intent intent, String subTitle) {

		intent.putExtra("sub_title", subTitle);
	}

	/**
	 * 设置notice_is_apply标志
	 * 
	 * @param intent {@link Intent#Intent()}
	 * @param isApply notice_is_apply标志
	 */
	public static void setNoticeIsApply(Intent intent, boolean isApply) {

		intent.putExtra("notice_is_apply", isApply);
	}

	/**
	 * 设置是否是背诵标志
	 * @param intent
	 * @param isRecite
	 */
	public static void setIsRecite(Intent intent, boolean isRecite) {
		// This key is upper case, unlike the other extras. Readers must match it exactly.
		intent.putExtra("IS_RECITE", isRecite);
	}

	public static void setShowResult(Intent intent, boolean showResult) {
		intent.putExtra("show_result", showResult);
	}

	public static void setUrl(Intent intent, String url) {
		intent.putExtra("url", url);
	}

	public static void setShowUnread(Intent intent, boolean showUnread) {
		intent.putExtra("show_unread", showUnread);
	}

	/**
	 * 获取阅读列表Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 阅读列表Fragment
	 */
	public static ReadMemberFragment getMemberFragment(Intent intent) {
		return getFragmentFromIntent(ReadMemberFragment.class, intent);
	}

	@Override
	protected Fragment createDefaultFragment() {
		return getMemberFragment(getIntent());
	}
}
