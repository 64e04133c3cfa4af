/*
 * Edits a member's nickname inside a group, building on a single-text editing screen. onCreate
 * reads the relation, contact, group and type arguments and closes the screen when the bundle,
 * relation id or contact id is missing. When returnResult gets text that differs from the
 * original, it sends one UserInfo2 through modifyUserInfos. A successful reply to request 2055
 * returns an empty result Intent. setContent is the hook that decides which field the edited text
 * fills.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.CountEditTextTipView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑群内昵称.
 */
@FragmentName("EditGroupNickNameFragment")
public class EditGroupNickNameFragment extends EditSingleTextFragment {

    protected String relationId;

    protected String contactId;

    protected String groupNumber;

    protected String groupType;

    protected String text;

    protected CountEditTextTipView tipView;

    protected String type;

    @Override
    protected int getLayoutRes() {
        return R.layout.edit_group_nick_name;
    }

    /**
     * This version stores the text as the name; a subclass can override it to fill a different
     * field of the same request object.
     */
    protected void setContent(UserInfo2 info, String name) {
        info.setName(name);
    }

    @Override
    protected void handleResponse(Response response) {
        // Progress is dismissed for every response, before the request id is checked.
        dismissProgress();
        switch (response.getRequestInfo().getRequestId()) {
            case 2055: {
                BaseResp resp = (GroupResp) response.getData();
                // Code 1 returns an empty Intent as the result; a failure or null data shows the
                // response message and leaves the editor open.
                if (resp != null && resp.getCode() == 1) {
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void returnResult(String content) {
        // Unchanged text closes the screen without a request; for example, original "Tom" and
        // content "Tom" just finish.
        if (StringUtils.isEqual(content, text)) {
            finishCurrent();
        } else {
            // The update carries the relation id as its id, plus the group, contact and member
            // type, in a one-element list.
            UserInfo2 info = new UserInfo2();
            ArrayList<UserInfo2> infoList = new ArrayList<UserInfo2>();
            info.setId(relationId);
            info.setGroupId(groupNumber);
            info.setUserId(contactId);
            info.setUserType(type);
            setContent(info, content);
            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            infoList.add(info);
            ClassGroupLogic logic = new ClassGroupLogic(getActivity());
            logic.modifyUserInfos(infoList, groupType, getCurrentUserId(),
                    new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Member type "2" shows the teacher label as the tip; any other type, including null,
        // shows an empty tip.
        tipView.setTipValue("2".equals(type) ? getString(R.string.group_members_teacher) : "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            finishCurrent();
            return;
        }
        relationId = bundle.getString("relation_id");
        groupNumber = bundle.getString("group_number");
        groupType = bundle.getString("group_type");
        contactId = bundle.getString("contact_id");
        text = bundle.getString("text");
        type = bundle.getString("type");
        // An empty relation id or contact id closes the screen, because returnResult needs both to
        // build the update.
        if (StringUtils.isEmpty(relationId) || StringUtils.isEmpty(contactId)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tipView is bound here, before onActivityCreated reads it.
        tipView = (CountEditTextTipView) view.findViewById(R.id.edit);
    }

}
