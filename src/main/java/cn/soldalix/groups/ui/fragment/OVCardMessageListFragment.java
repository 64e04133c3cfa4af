package cn.soldalix.groups.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.FragmentName;

import java.util.ArrayList;

@FragmentName("OVCardMessageListFragment")
public class OVCardMessageListFragment extends CardMessageListFragment {

    /**
     * Runs the base setup first, then hides the right title image, which the base call may have
     * shown.
     */
    @Override
    public synchronized void setGroupInfo(String groupNumber, String type, String name,
                                        String msgId, String defaultContent, boolean form_vc,
                                        ArrayList<ContentQueries.GroupApp> groupAppArrayList, String vcSendAllowContent) {
        super.setGroupInfo(groupNumber, type, name, msgId, defaultContent, form_vc, groupAppArrayList, vcSendAllowContent);
        ImageView rightView = getRightImageView();
        if (rightView != null) {
            rightView.setVisibility(View.GONE);
        }
    }

    /**
     * Sending is allowed whatever vcSendAllowContent holds.
     */
    @Override
    protected boolean isSendAllowed(String vcSendAllowContent) {
        return true;
    }
}
