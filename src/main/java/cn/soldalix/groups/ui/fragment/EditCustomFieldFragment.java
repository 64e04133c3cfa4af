/*
 * Edits the text of one custom field and saves it to the server. onCreate takes the group number,
 * an optional category id and the current text from the arguments. When the base class hands over
 * the new text, returnResult either closes without a request if nothing changed, or sends a single
 * m_custom MetaData through CrmManager. handleResponse picks out the reply to that update by its
 * request id, finishes with a result on code 1, and otherwise shows the server message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 编辑自定义字段
 */
@FragmentName("EditCustomFiledFragment")
public class EditCustomFieldFragment extends EditSingleTextFragment {

    private String groupNumber;
    private String categoryId;
    private String originalText;
    @Override
    protected void handleResponse(Response response) {
        // A reply arriving after the fragment has detached is dropped, since finishing and showing
        // messages need the activity.
        if (!isAdded()) {
            return;
        }
        // Replies with any other request id are left to EditSingleTextFragment.
        if (response.getRequestInfo().getRequestId() != 3843) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            BaseResp clientResp = (ClientResp) response.getData();
            // Only code 1 counts as success; a null body or any other code shows the response
            // message and keeps the screen open.
            if (clientResp != null && clientResp.getCode() == 1) {
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    protected void returnResult(String text) {

        // Unchanged text closes the screen without a request and without setting a result.
        if (StringUtils.isEqual(text, originalText)) {
            finishCurrent();
            return ;
        }

        ArrayList<MetaData> metaDatas = new ArrayList<>(1);

        MetaData metaData = new MetaData();

        // Without a category id the MetaData goes out with no id; a non-numeric id makes parseLong
        // throw NumberFormatException.
        if (!StringUtils.isEmpty(categoryId)) {
            Long id = Long.parseLong(categoryId);
            metaData.setId(id);
        }
        metaData.setMetaType("m_custom");
        metaData.setExtension(groupNumber);
        // The group number travels as the extension and the edited text as the object.
        metaData.setObj(text);

        metaDatas.add(metaData);

        ensureHandler();

        // The loading dialog stays until handleResponse dismisses it for this request.
        showLoadingWithId(R.string.submitting_data, false);

        new CrmManager(getActivity().getApplicationContext())
                .updateMetaDatas(metaDatas,
                        groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        groupNumber = bundle.getString("group_number");
        categoryId = bundle.getString("category_id");
        originalText = bundle.getString("text");
    }

}
