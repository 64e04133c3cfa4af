/*
 * Sets the score label on a message row. showScore reads two things: whether the message's remark
 * JSON marks it as appraisable, and the last homework score type saved in preferences.
 * showScoreStatus then picks the label text. A message with an extension type gets a formatted
 * score text, or under type "2" its action item is hidden. Without one, the row gets a
 * record-score prompt when scoring is enabled, and otherwise its key text is hidden.
 */
package app.ui.recite;

import android.content.Context;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.view.MessageViewHolder;
import cn.soldalix.groups.utils.StringUtil;

public class RecitationScoreUtils {
    public static boolean hasText(String text) {
        return StringUtil.hasText(text);
    }

    public static void showScore(Context context, MessageViewHolder viewHolder, MessageDetail msg, String cat, boolean isGroupOwner) {
        boolean isScoreable = isScoreEnabled(msg.getRemark());

        showScoreStatus(context, viewHolder, msg, isScoreable, AppPrefs.getHomeWorkLastScoreType(context));
    }

    public static void showScoreStatus(Context context, MessageViewHolder viewHolder, MessageDetail msg, boolean isScoreable, String scoreType) {
        View actionItemView = viewHolder.getActionItemView(true);
        String extensionType = msg.getExtensionType();
        String ret = "";
        if (hasText(extensionType)) {
            // scoreType must be non-null whenever the extension type has text, or this call
            // throws.
            if (scoreType.equals("2")) {
                // The action item is hidden, but keyText2 is still set to the empty string below.
                actionItemView.setVisibility(View.GONE);
            } else {
                if ("1".equals(scoreType)) {
                    extensionType = msg.getExtensionType();
                }
                ret = String.format(context.getResources().getString(R.string.recitation_recite_score), extensionType);
            }
        } else {
            if (isScoreable) {
                ret = context.getResources().getString(R.string.action_record_score);
            } else {
                // The label is hidden and still cleared to the empty string at the end.
                viewHolder.keyText2.setVisibility(View.GONE);
            }
        }

        viewHolder.keyText2.setText(ret);
    }

    public static boolean isScoreEnabled(String remark) {
        Integer appraiseable = 0;
        if (!StringUtil.isEmpty(remark)) {
            Message.Appraise responseAppraise = Message.Appraise.fromJsonString(remark);
            if (responseAppraise.getIsAppraiseable() != null) {
                appraiseable = responseAppraise.getIsAppraiseable();
            }
        }

        // A missing or empty remark, or JSON without the flag, leaves 0, so scoring is off; only a
        // flag of exactly 1 enables it.
        return appraiseable != null && appraiseable == 1;

    }
}
