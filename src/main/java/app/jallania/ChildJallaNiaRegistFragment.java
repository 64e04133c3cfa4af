/*
 * Shows messages for the search options passed in by createIntent, with special handling for
 * entries of type 124101. Opening such an entry parses its remark as JSON, reads the nested
 * extensionParams JSON string and opens the web page under its url key. When the entry is still
 * unread, it also sends a use record through ThirdPartAppRequests. A response with id 16130
 * reloads the list. The title bar's add button opens ChildJallaNiaFragment for the options' parent
 * message, and all other clicks, messages and responses go to SearchMessageFragment.
 */
package app.jallania;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm_curriculum.BaseCurriculumSynopsisFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ThirdPartAppRequests;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.AppSubscribeData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@FragmentName("ChildJallaNiaRegistFragment")
public class ChildJallaNiaRegistFragment extends SearchMessageFragment {

    private ThirdPartAppRequests mThirdPartAppManager;

    /**
     * Builds a NormalActivity intent that hosts this fragment, with the options serialized by
     * toJson59 under the "options" key.
     */
    public static Intent createIntent(Context context, SearchOptions options) {
        return NormalActivity.newIntent(context, ChildJallaNiaRegistFragment.class).putExtra("options", options.toJson59());
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @NonNull
    private ThirdPartAppRequests unregisterReceivers() {
        if (mThirdPartAppManager == null) {
            mThirdPartAppManager = new ThirdPartAppRequests(getActivity().getApplicationContext());
        }
        return mThirdPartAppManager;
    }

    @Override
    protected void handleResponse(Response response) {
        // Any response with id 16130 reloads the list through refresh, whatever its result; other
        // ids go to the base handler.
        if (response.getRequestInfo().getRequestId() == 16130) {
            refresh();
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void handleMessage(MessageDetail message) {
        final String type = message.getType();
        if ("124101".equals(type)) {
            String parent = message.getRemark();
            // A missing remark leaves nothing to open or record, so the entry is ignored.
            if (StringUtil.isEmpty(parent)) {
                return;
            }
            // The remark holds a JSON object whose extensionParams value is itself a JSON string,
            // so it is parsed twice. Gson's getAsJsonObject throws if either parsed value is not
            // an object.
            JsonObject jsonObject = JsonUtil.parseJson(parent).getAsJsonObject();
            JsonElement textElement = JsonUtil.getElement(jsonObject, "extensionParams");
            if (textElement == null) {
                return;
            }
            JsonObject extensionParams = JsonUtil.parseJson(textElement.getAsString()).getAsJsonObject();
            // Without a url key no page opens, but an unread entry is still recorded below.
            if (JsonUtil.hasKey(extensionParams, "url")) {
                JsonElement jsonElement = JsonUtil.getElement(extensionParams, "url");
                String content = jsonElement.getAsString();
                startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.child_read_title), content));
            }
            // first open of an unread entry registers it with the server
            if (message.getReaded() == 0) {
                AppSubscribeData data = new AppSubscribeData();
                AppSubscribeData.JallaNiaRegistItem item = new AppSubscribeData.JallaNiaRegistItem();
                item.setAppType("124101");
                item.setGroupId(groupNumber);
                item.setMsgId(message.getMsgId());
                data.setUseRecord(item);

                // Reuses the single request helper; the subscribe response is delivered to
                // handleResponse.
                unregisterReceivers().subscribe(data, new WeakRefResponseListener(this));
            }
        } else {
            super.handleMessage(message);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The add button opens ChildJallaNiaFragment for the options' parent message, with the same
        // "1241" type used to build those options.
        if (id == R.id.title_right_img_btn) {
            Intent intent = BaseCurriculumSynopsisFragment.newIntent(getActivity(),
                    options.getTitle(),
                    groupNumber,
                    "1241",
                    groupId,
                    groupType,
                    groupName,
                    options.getParentId(),
                    ChildJallaNiaFragment.class);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment as the click listener of the add image button that onClick
        // handles.
        UIAction.setRightImageButton(view, R.drawable.icon_add, this);
    }
}
