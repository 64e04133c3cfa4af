/*
 * Shows a searchable list of channels or schools for a group and returns the user's pick to the
 * calling screen. The mode comes from the "type" argument, and it decides which list request
 * loadChannels sends, which title is shown and whether the add button appears. On start,
 * onActivityCreated shows any cached list at once and then always asks the server for a fresh one;
 * handleResponse feeds the results through showChannels into the adapter and the channels field.
 * When a submit group number was passed, a tap first sends a one-entry MetaData update and returns
 * that entry only after the 3843 response succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp.AgentItem;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择渠道
 */
@FragmentName("SelectChannelFragment")
public class ChannelSelectFragment extends SearchFragment<AgentItem> {

    /**
     * Read from the "group_number" argument; used for the list requests, the cache key and the
     * group lookup behind the add button.
     */
    private String groupNumber;
    /**
     * When this is non-empty, onItemClick submits the choice as meta data to this group rather
     * than returning the item directly.
     */
    private String submitGroupNumber;
    /**
     * The list last passed to showChannels, from the cache or the server; it stays null until the
     * first list arrives, and searchItems filters it.
     */
    private List<AgentItem> channels;
    private CrmManager channelRequest;
    /**
     * Built in onItemClick just before updateMetaDatas is called, and read again when the 3843
     * success response returns it as JSON.
     */
    private MetaData metaData;
    /**
     * Read from the "type" argument and defaults to 2 when absent; 3 turns on school mode, and 1
     * shares the school list request but keeps its own title.
     */
    private int type;

    /**
     * Created on first use with the application context, so the manager holds no reference to the
     * activity.
     */
    private CrmManager getChannelRequest() {
        if (channelRequest == null) {
            channelRequest = new CrmManager(getActivity().getApplicationContext());
        }
        return channelRequest;
    }

    private boolean isSchoolMode() {
        return type == 3;
    }

    /**
     * Types 1 and 3 both call getSearchSchoolList with a timestamp of 0, and every other value,
     * including the default 2, asks for the "channel" list of the group.
     */
    private void loadChannels() {
        if (type == 1
                || isSchoolMode()) {
            getChannelRequest().getSearchSchoolList(groupNumber, getCurrentUserId(),
                    0L, new WeakRefResponseListener(this));
        } else {
            getChannelRequest().getCrmChannelListByGroupNumber(getCurrentUserId(), groupNumber,
                    "channel", true, new WeakRefResponseListener(this));
        }
    }

    /**
     * In school mode the list comes from getSchools(), otherwise from the agents field; the same
     * list becomes both the adapter data and the channels field.
     */
    private void showChannels(AgentSchoolResp resp) {
        PrefItemAdapter2<AgentItem> adapter = getAdapter();
        if (isSchoolMode()) {
            channels = resp.getSchools();
        } else {
            channels = resp.agents;
        }
        adapter.setData(channels);
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<AgentItem> getDataList() {
        return channels;
    }

    /**
     * Returns false for types 1 and 3, so onViewCreated shows the add button only in channel mode.
     */
    protected boolean canAddChannel() {
        return type != 1
                && !isSchoolMode();
    }

    @Override
    protected String getItemTitle(AgentItem i) {
        return StringUtils.nullToEmpty(i.getName());
    }

    @Override
    protected String getItemValue(AgentItem i) {
        return StringUtils.nullToEmpty(i.getExtension());
    }

    /**
     * Returns null when there is nothing loaded, otherwise a filtered copy, so channels itself is
     * never changed.
     */
    @Override
    protected List<AgentItem> searchItems(SearchBar s, String key) {
        List<AgentItem> agents = channels;
        List<AgentItem> list = null;
        if (agents != null && !agents.isEmpty()) {
            list = new ArrayList<AgentItem>();
            list.addAll(agents);
            Iterator<AgentItem> it = list.iterator();
            // Both sides are upper-cased so the match ignores case: key "ab" becomes "AB" and
            // keeps "Lab School", because "LAB SCHOOL" contains it; items with a null name are
            // always dropped.
            key = key.toUpperCase();
            while (it.hasNext()) {
                String name = it.next().getName();
                if (name == null || !name.toUpperCase().contains(key)) {
                    it.remove();
                }
            }
        }
        return list;
    }

    /**
     * Hands the whole item back to the caller as JSON under "text" and closes the screen.
     */
    protected void onItemSelected(AgentItem agentItem) {
        Intent intent = new Intent();
        intent.putExtra("text", agentItem.toJson());
        setResultAndFinish(intent);
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected int getTitleResId() {
        if (type == 1) {
            return R.string.server_object_title;
        } else if (isSchoolMode()) {
            return R.string.crm_client_related_school;
        } else {
            return R.string.crm_channel_select_title;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Network replies can arrive after the fragment has been detached, when getActivity()
        // would be null, so they are ignored then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 3852) {
            AgentSchoolResp resp = (AgentSchoolResp) response.getData();
            // A null body or a code other than 1 only shows the server message, and the list
            // already on screen stays as it is.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showChannels(resp);
        } else if (requestId == 3843) {
            ClientResp resp = (ClientResp) response.getData();
            // This failure path also dismisses the progress shown by onItemClick before the
            // submit.
            if (resp == null || resp.getCode() != 1) {
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            Intent intent = new Intent();
            // On success the MetaData built in onItemClick goes back to the caller under "text",
            // the same extra that onItemSelected uses.
            intent.putExtra("text", metaData.toJsonString());
            setResultAndFinish(intent);
        } else if (requestId == 3849) {
            AgentSchoolResp resp = (AgentSchoolResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // These schools go straight into the adapter without updating channels, and an empty
            // or null list leaves the adapter untouched.
            List<AgentItem> aList = resp.getSchools();
            if (aList != null && !aList.isEmpty()) {
                getAdapter().setData(aList);
                getAdapter().notifyDataSetChanged();
            }
            super.handleResponse(response);
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before any request listener is created.
        ensureHandler();
        String userId = getCurrentUserId();
        // The key uses "channel" as its category for every type except 1, which passes null.
        String key = CrmManager.buildCrmFileKey(userId, groupNumber,
                type == 1 ? null : "channel", (String) null, (String) null, (String) null, (String) null);
        AgentSchoolResp resp = Utility.readCacheFile(getActivity(), userId, key, AgentSchoolResp.class);
        if (resp != null && resp.getCode() == 1) {
            showChannels(resp);
        }
        // Loads even after a cache hit, so cached data shows at once and the server reply replaces
        // it.
        loadChannels();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 1 comes from the add-channel screen opened in onClick; after a
            // successful add the list is fetched again so the new channel shows up.
            case 1: {
                if (!isAdded()) {
                    return;
                }
                loadChannels();
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.title_right_img_btn: {
                // Needs the group number and a locally stored record of that group, because its
                // id, name and type go into the add-channel intent; without either, the tap does
                // nothing.
                if (StringUtils.isEmpty(groupNumber)) {
                    return;
                }
                ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                        ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
                if (group == null) {
                    return;
                }
                startActivityForResult(NormalActivity.addChannelIntent(getActivity(),
                        group.getGroupId(), groupNumber, group.getName(), group.getGroupType()), 1);
            }
            break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        groupNumber = arg.getString("group_number");
        submitGroupNumber = arg.getString("submit_group_number");
        type = arg.getInt("type", 2);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // A negative offset means a list header was tapped, and a header holds no item.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        AgentItem agentItem = (AgentItem) parent.getItemAtPosition(position);
        // Items with no id are ignored, because the id is what gets submitted.
        if (agentItem != null && agentItem.getId() != null) {
            if (!StringUtils.isEmpty(submitGroupNumber)) {
                boolean isCrmSchool = isSchoolMode();
                //学校使用的是 m_client_school
                metaData = new MetaData();
                // Schools store their id as a string through setObj; agents instead record the
                // submit group and the target id.
                metaData.setKey(isCrmSchool ? "m_client_school"
                        : "m_client_agent");
                if (isCrmSchool) {
                    metaData.setObj(String.valueOf(agentItem.getId()));
                } else {
                    metaData.setGroupNumber(submitGroupNumber);
                    metaData.setTargetId(agentItem.getId());
                }
                metaData.setName(agentItem.getName());

                // updateMetaDatas takes a list, so the single entry is wrapped in one of capacity
                // 1.
                ArrayList<MetaData> list = new ArrayList<MetaData>(1);
                list.add(metaData);

                ensureHandler();
                // The progress dialog stays up until a response arrives; the failure branch of the
                // 3843 handler dismisses it, and the success branch closes the screen.
                showLoadingWithId(R.string.submitting_data, false);
                getChannelRequest().updateMetaDatas(list, submitGroupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
            } else {
                onItemSelected(agentItem);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The add button only appears where canAddChannel allows it, and its taps come back to
        // onClick.
        if (canAddChannel()) {
            UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        }
    }
}
