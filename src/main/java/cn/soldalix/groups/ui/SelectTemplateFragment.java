/*
 * Shows the message templates of one group, lets the user pick one, and returns the chosen
 * template to the caller. createIntent packs a ParameterEntity and a target class name into the
 * intent. onCreate unpacks them into the inherited group fields and a cache key. loadTemplates
 * sends the request, and handleResponse turns the returned MessageRecord list into MessageDetail
 * rows for the inherited adapter while keeping the raw list in templates. A row tap indexes into
 * that raw list, so the rows and templates must stay in the same order.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageRecord;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("SelectTemplateFragment")
public class SelectTemplateFragment extends SearchMessageFragment {
    /**
     * Read from the BASE_PARAMETER argument in onCreate. loadTemplates uses its messageType, so it
     * must be set before any load.
     */
    ParameterEntity baseParameter;
    private String cacheKey;
    /**
     * Raw records from the latest successful template response, kept in the same order as the
     * adapter rows so that onItemClick can map a row back to its record.
     */
    private List<MessageRecord> templates;
    /**
     * Fully qualified class name from the package_name extra. onClick resolves it by reflection to
     * open the screen behind the title's right button.
     */
    private String targetClassName;
    /**
     * Shared by getGroupInfo and createListLoader. Once a lookup returns a non-null value, both
     * methods return that same object.
     */
    private GroupInfo2 loader;

    /**
     * Uses the same two extra keys, BASE_PARAMETER and package_name, that onCreate later reads
     * from its arguments.
     */
    public final static Intent createIntent(Context context,
                                            ParameterEntity base,
                                            String targetClassName) {
        Intent intent = NormalActivity.newIntent(context, SelectTemplateFragment.class);
        intent.putExtra("BASE_PARAMETER", base);
        intent.putExtra("package_name", targetClassName);
        return intent;
    }

    @Override
    protected void onLoadData() {
        loadTemplates();
    }

    /**
     * The empty body means the inherited notch adjustment does not run for this screen.
     */
    @Override
    protected void adjustNotchMargin() {
    }

    /**
     * Runs from onActivityCreated, from the inherited onLoadData hook and after a successful
     * result under request code 30000, so it can run several times. Each reply arrives in
     * handleResponse and replaces the whole list.
     */
    private void loadTemplates() {
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        MessageManager.getInstance(getAppContext())
                .getMessageTemplateList2(this.cacheKey, baseParameter.messageType, new WeakRefResponseListener(this));
    }

    /**
     * Both parameters are ignored. The result is the cached group lookup for groupNumber, or null
     * when there is no group number.
     */
    @Override
    protected GroupInfo2 getGroupInfo(String tableName, Message filter) {
        if (StringUtil.isEmpty(groupNumber)) {
            return null;
        }
        if (loader == null) {
            loader = GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        }
        return loader;
    }

    /**
     * After the inherited handling, broadcasts del_template with the value 0.
     */
    @Override
    protected void onTemplateDeleted(MessageRecord record) {
        super.onTemplateDeleted(record);
        MGReceiver.sendIntBroadcast("del_template", 0);
    }

    @Override
    protected GroupInfo2 createListLoader(String number, MessageDetail detail) {
        if (StringUtil.isEmpty(groupNumber)) {
            return null;
        }
        if (loader == null) {
            loader = GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        }
        return loader;
    }


    @SuppressWarnings("unchecked")
    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // 1079: template list request
        if (requestId != 1079) {
            // Every other request id goes to the inherited handler.
            super.handleResponse(response);
        } else {
            // Stops the refresh animation before the result is checked, so it also ends when the
            // request fails.
            listView.onRefreshComplete();
            MessageResp resp = (MessageResp) response.getData();
            // A null body or any code other than 1 counts as failure. The progress is dismissed,
            // the response message is shown, and the current rows and templates stay as they were.
            if (resp == null || resp.getCode() != 1) {
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }


            List<MessageRecord> data = resp.templates;
            // Stored even when null or empty, so templates always matches the rows built from this
            // same response.
            templates = data;
            if (Utility.isNotEmpty((Collection<?>) data)) {
                ArrayList<MessageDetail> details = new ArrayList<>(data.size());
                for (MessageRecord lineR : data) {
                    Message message = lineR.message;
                    MessageDetail d = new MessageDetail();
                    Utility.fillDraftFromMessage(getActivity(), d, message);
                    d.setLogo(message.businessLogo);
                    d.setTemplate(lineR);
                    // The row time is the millisecond value of the Date that TimeFormatUtil parses
                    // from createTime.
                    d.setTime(TimeFormatUtil.parseDate(getActivity(), lineR.createTime).getTime());

                    d.setModuleName(null);
                    details.add(d);
                }
                // messageItems holds the same detail list that the adapter shows.
                messageItems = details;
                adapter.setData(details);
                adapter.setAppMap(appMap);
            } else {
                // An empty or missing list clears the adapter instead of leaving the previous rows
                // on screen.
                adapter.setData(null);
            }
            adapter.notifyDataSetChanged();
            dismissProgress();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTemplates();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        // Any result other than RESULT_OK goes to the inherited handler, whatever its request
        // code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // 30000 is the request code that onClick starts the target screen with. A successful
            // return reloads the template list.
            case 30000:
                loadTemplates();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            try {
                // The class is resolved only when the button is clicked. If the name does not
                // resolve, the exception is printed and nothing opens.
                Class<?> targetClass = Class.forName(targetClassName);
                Intent intent = NormalActivity.newIntent(getActivity(), targetClass);
                // Passes the current group on and sets PUBLISH_STATE_ARG to 1. The result returns
                // to onActivityResult under request code 30000.
                NormalActivity.putGroupExtras(intent, groupId, groupNumber, groupName, groupType);
                intent.putExtra(TemplateFragment.PUBLISH_STATE_ARG, 1);
                startActivityForResult(intent, 30000);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must include BASE_PARAMETER, because every group field below, and the
        // cache key, is derived from it.
        baseParameter = (ParameterEntity) getArguments().getParcelable("BASE_PARAMETER");
        targetClassName = getArguments().getString("package_name");
        groupId = baseParameter.groupId;
        groupNumber = baseParameter.groupNumber;
        groupType = baseParameter.groupType;
        groupName = baseParameter.groupName;
        messageType = baseParameter.messageType;
        // Looked up from the group number here and later passed with the template request in
        // loadTemplates.
        this.cacheKey = GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
        fromWhere = "1";

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows give a negative index and are ignored. Other positions are shifted by the
        // header count to index templates.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        MessageRecord selectedTemplate = templates.get(position - ((ListView) parent).getHeaderViewsCount());
        Intent data = new Intent();
        // The chosen template's message is returned to the caller as a JSON string under
        // json_string.
        data.putExtra("json_string", selectedTemplate.message.toJsonString());
        setResultAndFinish(data);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Disables load-more. Refreshes go through loadTemplates, which replaces the whole list.
        listView.setCanLoadMore(false);
        titleText.setText(R.string.template_title);
        subTitleText.setText(StringUtil.emptyIfNull(groupName));
    }

}
