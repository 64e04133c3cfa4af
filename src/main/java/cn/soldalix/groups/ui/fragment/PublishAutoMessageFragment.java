package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.RecordingListResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 发表自动录制的在线课或在线考：录制时段（RecordingEntry）的录制信息随消息一起发表
 */
@FragmentName("PublishAutoMessageFragment")
public class PublishAutoMessageFragment extends BaseContentFragment {

    public static Intent createIntent(Context context, String groupNumber, String messageType, String entryJson) {
        Intent intent = NormalActivity.createIntent(context, PublishAutoMessageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("entry", entryJson);
        return intent;
    }

    @Override
    protected Message buildMessage(boolean checkContent) {
        Message message = super.buildMessage(checkContent);
        if (message == null) {
            return null;
        }
        // The entry's msgJson is the recording (watch url and recording id) made for the picked time.
        RecordingListResp.RecordingEntry entry = RecordingListResp.RecordingEntry.parse(getArguments().getString("entry"));
        if (entry != null) {
            message.setExtension(entry.getMsgJson());
        }
        return message;
    }
}
