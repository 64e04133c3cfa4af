package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ClassSession;
import cn.soldalix.groups.utils.UIAction;

/**
 * 课堂助手Activity
 */
public class InClass extends MGBaseFragmentActivity {

    /**
     * 创建课堂助手的Intent
     * @param context 创建Intent的上下文
     * @param groupNumber 群ID
     * @param msgId 消息的ID
     * @param cacheFileName 缓存的文件名
     * @param isChallengerMode 是否为挑战模式
     * @param messageType 消息的类型
     * @param userType 用户类型
     * @return 课堂助手的Intent
     */
    public static Intent createIntent(Context context, String groupNumber, String msgId,
                                      String cacheFileName, boolean isChallengerMode,
                                      String messageType, String userType) {
        // The extra keys are the only contract with whoever reads this intent; renaming one
        // silently leaves that value unset on the reading side.
        Intent intent = new Intent(context, InClass.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("cache_file_name", cacheFileName);
        // If an InClass already sits in the task, CLEAR_TOP closes the activities above it, so the
        // class screen comes back to the front rather than stacking.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("message_type", messageType);
        intent.putExtra("user_type", userType);
        intent.putExtra("isChallengerMode",isChallengerMode);
        return intent;
    }

    /** 从Intent得到Fragment */
    public static ClassSession fragmentFromIntent(Intent intent) {
        return getFragmentFromIntent(ClassSession.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return fragmentFromIntent(getIntent());
    }

    /**
     * Back is swallowed while in landscape, so the user can only leave from portrait.
     */
    @Override
    public void onBackPressed() {
        if (UIAction.isLandscape(this)) {
            return;
        }

        super.onBackPressed();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        // The cast assumes content_frame holds an ClassSession; any other fragment there throws
        // ClassCastException. A new intent arriving while no fragment is attached is dropped.
        super.onNewIntent(intent);
        //把新的Intent交给当前的Fragment
        ClassSession fragment = (ClassSession) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(fragment != null && fragment.isAdded()){
            fragment.handleInfoIntent(intent);
        }

    }
}
