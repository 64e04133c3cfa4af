package cn.soldalix.hardware.jumping_rope;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;

import com.google.gson.JsonObject;

/**
 * 跳绳报表 (message type 132901): the report tabs of app 1329 for one jump rope message, asked for
 * with the message's id as the report query (text); the caller adds the group number.
 */
@FragmentName("JumpinRopeReportsContainerFragment")
public class JumpinRopeReportsContainerFragment extends CommonReportsContainerFragment {

    public static Intent newIntent(Context context, String msgId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, JumpinRopeReportsContainerFragment.class);
        intent.putExtra("message_type", "1329");
        JsonObject query = new JsonObject();
        query.addProperty("msgId", msgId);
        intent.putExtra("text", query.toString());
        return intent;
    }
}
