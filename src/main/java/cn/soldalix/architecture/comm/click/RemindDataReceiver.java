/*
 * Listens, through an MGReceiver bound to the given fragment, for the "action_set_remind_data"
 * broadcast and turns each one's "text" extra into a RemindSet description passed to the inherited
 * bindRemindSet. The group, message type and user are stored with setGroupInfo before the receiver
 * is built, and unregister releases it.
 */
package cn.soldalix.architecture.comm.click;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import cn.soldalix.architecture.comm.adapter.RemindTagListener;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.MGReceiver;

/**
 * 接收设置提醒数据的广播
 */
public class RemindDataReceiver extends RemindTagListener {
    private final MGReceiver receiver;

    public RemindDataReceiver(BaseFragment baseFragment, Context context, String groupId, String messageType, String userId) {
        setGroupInfo(groupId, messageType, userId);
        receiver = new MGReceiver(baseFragment, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int requestId) {
                // getStringExtra yields null when "text" is absent, so the description can be
                // null.
                String desc = intent.getStringExtra("text");
                RemindPayload.RemindSet info = new RemindPayload.RemindSet();
                info.description = desc;
                bindRemindSet(info);
            }
        }, "action_set_remind_data");
    }

    public void unregister() {
        if (receiver != null) {
            receiver.unregister();
        }
    }

    public void attachGroup(ViewGroup group, int position) {
    }
}
