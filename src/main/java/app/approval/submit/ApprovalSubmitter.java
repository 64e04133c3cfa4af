/*
 * Shows the recitation score status for a message in its view holder, counting a remark of "1" as
 * the user's own and passing the last score type stored in preferences.
 */
package app.approval.submit;

import android.content.Context;

import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.view.MessageViewHolder;
import app.ui.recite.RecitationScoreUtils;

public class ApprovalSubmitter {

    public static void submitApproval(Context context, MessageViewHolder holder, MessageDetail messageDetail, String userId, boolean isResend) {
        UserInfo.getInstance().getUserId();
        RecitationScoreUtils.showScoreStatus(context, holder, messageDetail, isMyRemark(messageDetail.getRemark()), AppPrefs.getReciteLastScoreType(context));
    }

    /**
     * True only for the exact string "1"; null or any other remark gives false.
     */
    public static boolean isMyRemark(String remark) {
        return "1".equals(remark);
    }
}
