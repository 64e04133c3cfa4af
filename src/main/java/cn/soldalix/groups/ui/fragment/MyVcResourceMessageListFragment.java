/*
 * Builds on the parent message list so that tapping an item of type "1073" opens a resource screen
 * for a result with request code 3. An OK result with data for code 3 closes this screen, passing
 * back a new empty Intent. Every other click and result goes to the parent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 我的云课堂资源列表
 */
@FragmentName("MyVcResourceMessageListFragment")
public class MyVcResourceMessageListFragment extends VcLibMessageFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 3: {
                        // A result without data leaves this list open. The returned data is not
                        // passed on, only an empty result.
                        if (data != null) {
                            Intent intent = new Intent();
                            setResultAndFinish(intent);
                        }
                        break;
                    }
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.action_item:
                // The message is read from the view's tag. A tap on a row without one is ignored.
                MessageDetail msg = (MessageDetail) v.getTag();
                if (msg == null) {
                    return;
                }
                String type = msg.getType();
                if ("1073".equals(type)) {
                    // Requires arguments carrying group_id. courseNumber is inherited from the
                    // parent list.
                    startActivityForResult(NormalActivity.newVcResourceIntent(getActivity(), getArguments().getString("group_id"), courseNumber,
                            msg.getMsgId(), msg.getParentId(), msg.getRefId(), true, msg.getFromUserName(),
                            msg.getFromUserAvatar(), msg.getCategoryName(), -1), 3);
                }
                break;
            default:
                super.onClick(v);
        }
    }
}
