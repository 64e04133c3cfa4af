/*
 * Edits one text value and submits it as a single custom metadata entry for a group. onCreate
 * reads the group number, an optional category id and the original text from the arguments.
 * returnResult either closes at once when nothing changed, or shows a progress dialog and sends
 * the update. handleResponse then closes with an empty result intent on success, or shows the
 * server's message.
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
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("AddClientActivityFragment")
public class AddClientActivityFragment extends EditSingleTextFragment {

    private String groupNumber;
    private String categoryId;
    /**
     * Text passed in under "text". It is compared with the edited text so that an unchanged value
     * skips the network call.
     */
    private String originalText;

    @Override
    protected void handleResponse(Response response) {
        // A reply can arrive after the fragment is detached, and getActivity() below would then be
        // unusable.
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            case 3843: {
                dismissProgress();
                BaseResp resp = (ClientResp) response.getData();
                // Only code 1 counts as success. A null body or any other code falls through to
                // the message display, and the screen stays open.
                if (resp != null
                        && resp.getCode() == 1) {
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity().getApplicationContext(), response, 0);
                }
                break;
            }

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void returnResult(String text) {
        // 没有修改的情况
        if (StringUtils.isEqual(text, originalText)) {
            finishCurrent();
        } else {
            MetaData metaData = new MetaData();
            // category_id is optional. When present it must parse as a decimal long, or
            // Long.parseLong throws NumberFormatException.
            if (!StringUtils.isEmpty(categoryId)) {
                metaData.setCategoryId(Long.parseLong(categoryId));
            }
            metaData.setKey("m_custom");
            metaData.setGroupNumber(groupNumber);
            metaData.setObj(text);

            ArrayList<MetaData> metaDatas = new ArrayList<MetaData>(1);
            metaDatas.add(metaData);

            // The handler must exist before the loading dialog and the async call. The reply comes
            // back through the weak-reference listener to handleResponse.
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new CrmManager(getActivity().getApplicationContext()).updateMetaDatas(metaDatas,
                    groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();

        // Assumes arguments were set; a null Bundle from getArguments() would throw here.
        this.groupNumber = arguments.getString("group_number");
        this.categoryId = arguments.getString("category_id");
        this.originalText = arguments.getString("text");
    }
}
