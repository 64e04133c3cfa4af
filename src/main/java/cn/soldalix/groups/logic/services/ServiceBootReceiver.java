package cn.soldalix.groups.logic.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.MGApp;

/**
 * 开机启动服务的广播（在有需要的时候启动服务）
 */
public class ServiceBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			return;
		}
		// The core service is always started. Only actions with this prefix are forwarded, with
		// their extras; any other broadcast starts it with its default intent.
		Intent coreService = MGApp.getInstance().getCoreServiceIntent();
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.startsWith("cn.soldalix.classtree.action.")) {
				coreService.setAction(action);
				coreService.putExtras(intent);
			}
		}
		context.startService(coreService);
	}
}
