package cn.soldalix.hardware.jumping_rope;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 跳绳报表 (message type 132901): the report tabs of app 1329 for one jump rope message.
 */
@FragmentName("JumpinRopeReportsContainerFragment")
public class JumpinRopeReportsContainerFragment extends CommonReportsContainerFragment {

    public static Intent newIntent(Context context, String msgId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, JumpinRopeReportsContainerFragment.class);
        intent.putExtra("message_type", "1329");
        intent.putExtra("msg_id", msgId);
        return intent;
    }
}
