/*
 * Edits one field of a client contact and submits it as a single-item relation update. The type
 * argument selects the field: 0 sets position, 2 sets address, and 1 or 3 send one MetaData entry.
 * That entry carries the existing meta_data_id or, when none exists, the key m_job or m_mail. On a
 * code-1 reply, handleResponse broadcasts a contact-data change and finishes with the entered
 * text. For a newly created metadata entry it also returns the first MetaData from the reply as
 * JSON.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 客户联系人信息编辑
 *
 */
@FragmentName("CRMEditClientContactInfoFieldFragment")
public class CrmContactInfoFragment extends EditSingleTextFragment {

    private int type;
    private String groupNumber;
    private String relationId;
    private String metaDataId;

    @Override
    protected void returnResult(String text) {
        GroupRelationInfo relation = new GroupRelationInfo();
        try {
            // A missing or non-numeric relation_id is only logged, and the request is sent without
            // an id.
            relation.setId(Long.parseLong(relationId));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("CRMEditClientContactInfoFieldFragment", "parseLong error", e);
        }
        relation.setGroupNumber(groupNumber);

        if (type == 0) {
            relation.setPosition(text);

        } else if (type == 2) {
            relation.setAddress(text);

        } else if (type == 1 || type == 3) {
            MetaData metaData = new MetaData();
            metaData.setObj(text);
            // With an existing id the entry is updated by id; only a new entry needs a key, e.g.
            // type 3 with no id sends key m_mail.
            if (!StringUtils.isEmpty(metaDataId)) {
                try {
                    metaData.setId(Long.parseLong(metaDataId));
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("CRMEditClientContactInfoFieldFragment", "parseLong error", e);
                }
            } else {
                if (type == 1) {
                    metaData.setKey("m_job");
                } else if (type == 3) {
                    metaData.setKey("m_mail");
                }
            }
            ArrayList<MetaData> l = new ArrayList<>(1);
            l.add(metaData);

            relation.setMetaDataList(l);
        }
        ArrayList<GroupRelationInfo> list = new ArrayList<>(1);
        list.add(relation);
        ensureHandler();
        // The false argument is passed to the progress helper as given; dismissProgress in
        // handleResponse closes it.
        showLoadingWithId(R.string.submitting_data, false);
        new CrmManager(getActivity().getApplicationContext()).updateRelationList(list,
                groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 3844:
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    CrmManager.sendLocalBroadcast(getActivity(), new Intent(
                            "cn.soldalix.classtree.action.CRM_CONTACT_DATA_CHANGED"));
                    Intent intent = new Intent();
                    intent.putExtra("text", getInputText());
                    // Only a newly created metadata entry (no prior id, type 1 or 3) returns the
                    // reply's first MetaData as JSON, so the caller can learn its id.
                    if (metaDataId == null && (type == 3 || type == 1)) {
                        List<MetaData> l = r.getMetaDatas();
                        if (l != null && !l.isEmpty()) {
                            MetaData data = l.get(0);
                            if (data != null) {
                                intent.putExtra("json_string", data.toJsonString());
                            }
                        }
                    }
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        groupNumber = bundle.getString("group_number");
        // A missing type defaults to 1.
        type = bundle.getInt("type", 1);
        relationId = bundle.getString("relation_id");
        metaDataId = bundle.getString("meta_data_id");
    }
}
