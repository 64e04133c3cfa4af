package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.ChannelMain;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;

/**
 * The base of the screens that show one message (a post) with its comments, read and replied to in
 * place. Subclasses fill in the message and its menus.
 */
public abstract class BaseMessageFragment extends BaseFragment implements OptionPicker.OnOptionSelectedListener {

    protected String groupId;
    /** Whether the message may only be read. */
    protected boolean readOnly;
    /** The reply being answered, or null for a reply to the message. */
    protected String replyParentId;
    /** The name of the one the reply answers. */
    protected String replyBody;

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        onMenuSelected(picker, item);
    }

    /** An item of one of the screen's menus was picked; subclasses handle their menus. */
    protected void onMenuSelected(OptionPicker picker, OptionPicker.OptionItem item) {
    }

    /** An item of the message's menu was picked. */
    protected void handleMessageMenu(OptionPicker.OptionItem item, MessageDetail message) {
    }

    /** Shows the actions of the item tapped. */
    protected void showItemActions(View view, boolean fromMenu) {
    }

    /** Opens the live channel of the message the view shows (its tag). */
    protected void openChannel(View view) {
        Object tag = view.getTag();
        if (tag instanceof MessageDetail) {
            MessageDetail detail = (MessageDetail) tag;
            startActivity(ChannelMain.createIntent(getActivity(), detail.getMsgId(), groupId, detail.getGroupNumber()));
        }
    }

    /** Members were picked to be told of the message. */
    public void onMembersPicked(String defGroupId, String groupName, ArrayList<String> members, MessageDetail detail) {
    }

    /** A key of the input panel; false when not handled. */
    public boolean onKeyEvent(int event) {
        return false;
    }

    public boolean shouldInterceptBack() {
        return false;
    }

    protected boolean popFragment() {
        return false;
    }

    /** Where the message was opened from. */
    protected int finishActivity() {
        return 0;
    }

    protected MessageManager getMessageService() {
        return MessageManager.getInstance(getActivity().getApplicationContext());
    }

    /** Where the message is stored. */
    protected abstract Uri getMessageUri();
}
