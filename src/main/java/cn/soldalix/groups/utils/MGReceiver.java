/*
 * Registers itself at construction with the LocalBroadcastManager of the owning fragment's
 * activity for the given actions. Each matching local broadcast goes to the callback together with
 * a fixed integer chosen at construction, or 0 when none was given. The static helpers send local
 * broadcasts through the application instance, either with an int or string under the "text" extra
 * or shaped by an IntentConfigurer. Callers end delivery with unregister.
 */
package cn.soldalix.groups.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ui.base.BaseFragment;

public class MGReceiver extends BroadcastReceiver {

	private final ReceiveCallback callback;

	private BaseFragment owner;

	/**
	 * Fixed per receiver and never read from the received intent; null is delivered as 0.
	 */
	private Integer extra;

	/**
	 * Constructor
	 */
	public MGReceiver(BaseFragment fragment, ReceiveCallback cb,
			String... actions) {
		owner = fragment;
		callback = cb;

		final IntentFilter intentFilter = new IntentFilter();
		for (String action : actions) {
			intentFilter.addAction(action);
		}
		// Registration uses the fragment's activity, so the fragment must be attached when this
		// runs.
		LocalBroadcastManager.getInstance(owner.getActivity()).registerReceiver(
				this, intentFilter);
	}

	public MGReceiver(BaseFragment fragment, Integer extra, ReceiveCallback cb,
					  String... actions) {
		owner = fragment;
		this.extra = extra;
		callback = cb;

		final IntentFilter intentFilter = new IntentFilter();
		for (String action : actions) {
			intentFilter.addAction(action);
		}
		LocalBroadcastManager.getInstance(owner.getActivity()).registerReceiver(
				this, intentFilter);
	}

	/**
	 * 发送带int参数的广播消息
	 * 
	 * @param intentName 广播消息的action
	 * @param extra 广播消息的参数
	 */
	public static void sendIntBroadcast(String intentName, int extra) {
		final Intent intent = new Intent(intentName);
		// The int and string senders both use the key "text", so a receiver must read it with the
		// matching type.
		intent.putExtra("text", extra);
		LocalBroadcastManager.getInstance(MGApp.getInstance()).sendBroadcast(
				intent);

	}

	/**
	 *  如果广播消息需要额外处理, 可以在configurer做修改
	 */
	public static interface IntentConfigurer {
		void configure(Intent intent);
	}
	public static void sendConfiguredBroadcast(String intentName,
			IntentConfigurer configurer) {
		final Intent intent = new Intent(intentName);
		// A null configurer sends an intent carrying only the action.
		if (configurer != null) {
			configurer.configure(intent);
		}
		LocalBroadcastManager.getInstance(MGApp.getInstance()).sendBroadcast(
				intent);
	}

	/**
	 * 发送带字符串参数的广播消息
	 * 
	 * @param intentName 广播消息的action
	 * @param extra 广播消息的参数
	 */
	public static void sendStringBroadcast(String intentName, String extra) {
		final Intent intent = new Intent(intentName);
		intent.putExtra("text", extra);
		LocalBroadcastManager.getInstance(MGApp.getInstance()).sendBroadcast(
				intent);
	}

	/**
	 * 广播消息回调
	 */
	public static interface ReceiveCallback {
		void onIntentReceived(Intent intent, int extra);
	}

	/**
	 * 取消广播的注册
	 */
	public void unregister() {
		LocalBroadcastManager.getInstance(owner.getActivity())
				.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (owner == null || callback == null) {
			return;
		}
		// The intent is passed through unchanged; the int comes from this receiver, not from the
		// broadcast.
		callback.onIntentReceived(intent, extra == null ? 0 : extra);
	}

}
