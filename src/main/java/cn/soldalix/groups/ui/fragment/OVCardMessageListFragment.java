/*
 * Card message list whose group switch hides the title bar's right image button and whose send
 * check always passes.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.FragmentName;

import java.util.ArrayList;

@FragmentName("OVCardMessageListFragment")
public class OVCardMessageListFragment extends CardMessageListFragment {

    /**
     * Runs the base switch first and then hides the right button, so the button stays hidden after
     * each switch; the button is looked up in the activity, which must be attached.
     */
    @Override
    public synchronized void switchGroup(String groupId, String groupNumber, String groupName,
                                        String type, String subType, boolean refresh,
                                        ArrayList<ContentQueries.GroupApp> apps, String image) {
        super.switchGroup(groupId, groupNumber, groupName, type, subType, refresh, apps, image);
        ImageView rightView = getRightImageView();
        if (rightView != null) {
            rightView.setVisibility(View.GONE);
        }
    }

    private ImageView getRightImageView() {
        return (ImageView) getActivity().findViewById(R.id.title_right_img_btn);
    }

    /**
     * Allows sending for any content, including null.
     */
    protected boolean isSendAllowed(String vcSendAllowContent) {
        return true;
    }
}
