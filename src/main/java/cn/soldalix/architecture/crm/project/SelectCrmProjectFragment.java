/*
 * Lets the user pick CRM projects from a list, showing a cached list first and then the list
 * loaded from the server. With select_type 2 a checkbox adapter and a count header allow several
 * choices, keyed by project id, and the left title button returns them all as a JSON array in the
 * "text" extra. In other modes, clicking a project returns that one project as JSON. The right
 * title button opens PublishMessage with request code 1, and a successful result reloads the list.
 */
package cn.soldalix.architecture.crm.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.adapter.CategoryAdapter2;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.fragment.BaseListFragment2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CRM项目列表
 */
@FragmentName("SelectCrmProjectFragment")
public class SelectCrmProjectFragment extends BaseListFragment2<ProjectListResp.Project> implements CategoryAdapter2.ItemBinder {
    /**
     * Read from the "select_type" argument; 2 selects the multi-choice mode.
     */
    private int selectType;
    private CategoryAdapter2 adapter;
    /**
     * Chosen projects keyed by id string; insertion order is kept, so the returned array follows
     * the order of choice. Null until something is chosen or restored.
     */
    private Map<String, ProjectListResp.Project> selectedItems;
    /**
     * Exists only when selectType is 2, created by addCountHeader.
     */
    private TextView countView;
    /**
     * JSON array of previously chosen projects from the "text" argument, used to restore the
     * checked state.
     */
    private String initialText;

    private String clientId;
    private String groupNumber;


    @Override
    protected int getTitleResId() {
        return R.string.crm_project_select_title;
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected String getItemTitle(ProjectListResp.Project object) {
        return StringUtils.emptyIfNull(object.getName());
    }

    @Override
    protected String getItemValue(ProjectListResp.Project object) {
        return StringUtils.emptyIfNull(object.description);
    }

    @Override
    public void bindItemView(int position, GridItemViews.AddressViewHolder viewHolder) {
        // A project counts as checked when its id string is a key in selectedItems; the id must
        // not be null.
        final ProjectListResp.Project project = (ProjectListResp.Project) adapter.getItem(position);
        viewHolder.titleText.setText(StringUtils.emptyIfNull(project.getName()));
        viewHolder.subtitleText.setText(StringUtils.emptyIfNull(project.description));

        boolean isChecked;
        if (selectedItems == null) {
            isChecked = false;
        } else {
            isChecked = selectedItems.containsKey(project.getId().toString());
        }
        viewHolder.checkBox.setChecked(isChecked);
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Ignores replies that arrive after the fragment is detached.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 3856) {
            super.onRequestResponse(response);
        } else {
            ProjectListResp projectListResp = (ProjectListResp) response.getData();
            if (projectListResp == null || projectListResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showProjects(projectListResp);
        }
    }

    /**
     * Sends clientId when one was given, otherwise groupNumber under "groupId". For example,
     * clientId "42" sends {clientId: 42, groupId: groupNumber}; with no clientId the second put
     * overwrites the same "groupId" key with the same value.
     */
    private void loadProjects() {
        HashMap<String, String> body = new HashMap<>(1);
        String clientId = this.clientId == null ? "groupId" : "clientId";
        body.put(clientId, this.clientId == null ? groupNumber : this.clientId);
        body.put("groupId", groupNumber);
        showLoading();
        CrmManager manager = new CrmManager(getActivity().getApplicationContext());
        manager.getCrmProjectList(getCurrentUserId(), body, "project_list", true,
                false, new WeakRefResponseListener(this));
    }

    /**
     * In multi-choice mode each call rebuilds selectedItems from initialText when it is non-empty,
     * replacing any toggles made since the previous call. It also creates a new CategoryAdapter2
     * that binds rows through bindItemView. Other modes reuse the base class adapter. countView
     * must already exist, which onViewCreated ensures in mode 2.
     */
    private void showProjects(ProjectListResp resp) {
        if (selectType == 2) {
            if (!StringUtils.isEmpty(initialText)) {
                List<ProjectListResp.Project> selectedItemList = Utility.parseArrayList(initialText, ProjectListResp.Project.class);
                if (selectedItemList == null) {
                    selectedItemList = new ArrayList<>();
                }
                selectedItems = new LinkedHashMap<>();
                for (ProjectListResp.Project department : selectedItemList) {
                    selectedItems.put(department.getId().toString(), department);
                }
            }

            // The count shows 0 when no items were restored.
            countView.setText(getString(R.string.select_project_count_hint, selectedItems == null ? 0 : selectedItems.size()));
            adapter = new CategoryAdapter2(getActivity());
            adapter.setItemBinder(this);
            adapter.setData(resp.getProjects());
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            PrefItemAdapter2<ProjectListResp.Project> adapter = getAdapter();
            adapter.setData(resp.getProjects());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String uid = getCurrentUserId();
        // Cache key for the project list of the current user, with the other parts left null.
        String key = CrmManager.buildCrmFileKey(uid, null, "project_list",
                null, null,
                null, null);

        ProjectListResp response = Utility.readCacheFile(getActivity(), uid, key, ProjectListResp.class);
        // A cached reply is shown only if its code is 1; the network load below runs in every
        // case.
        if (response != null) {
            if (response.getCode() == 1) {
                showProjects(response);
            }
        }
        // 联网加载
        loadProjects();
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
        // Request code 1 is the PublishMessage screen opened from onClick, so a successful return
        // reloads the list.
        if (requestCode == 1) {
            if (!isAdded()) {
                return;
            }
            loadProjects();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        if (selectType == 2) {
            addCountHeader();
        }
    }

    /**
     * Inflates a pref_item as a list header, keeping its key text as the count label and hiding
     * its value.
     */
    private void addCountHeader() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, null);
        countView = (TextView) view.findViewById(R.id.key);
        view.findViewById(R.id.value).setVisibility(View.GONE);
        listView.addHeaderView(view);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_right_img_btn) {
            // Requires a group number and group info in the local content store; otherwise the
            // click does nothing.
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }
            ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            if (groupInfo2 == null) {
                return;
            }
            startActivityForResult(PublishMessage.createIntentWithMessageType(getActivity(), groupInfo2.getGroupId(),
                    groupNumber, groupInfo2.getName(), groupInfo2.getDesc(), "108501"), 1);
        } else if (id == R.id.title_left_img_btn) {
            final int selectType = this.selectType;
            // In multi-choice mode with a non-null selection, the selected projects are returned
            // as a JSON array and the screen finishes. Otherwise the click goes to the superclass.
            if (selectType == 2) {
                Map<String, ProjectListResp.Project> selectedItems = this.selectedItems;
                if (selectedItems != null) {
                    final Collection<ProjectListResp.Project> values = selectedItems.values();
                    ArrayList<ProjectListResp.Project> l = new ArrayList<>(values);
                    Intent intent = new Intent();
                    intent.putExtra("text", GsonUtil.getGson().toJson(l));
                    setResultAndFinish(intent);
                    return;
                }
            }
            super.onClick(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Positions include header views, so a negative index means the count header was
            // clicked and is ignored. getItemAtPosition below takes the raw position, because the
            // list accounts for headers itself.
            int headerViewsCount = listView.getHeaderViewsCount();
            int i = position - headerViewsCount;
            if (i < 0) {
                return;
            }
        }

        final ProjectListResp.Project category = (ProjectListResp.Project) parent.getItemAtPosition(position);
        if (category == null) {
            return;
        }

        // Multi-choice clicks toggle the project by id and refresh the count and checkboxes
        // instead of finishing.
        if (selectType == 2) {
            if (selectedItems == null) {
                selectedItems = new LinkedHashMap<>();
            }

            String key = category.getId().toString();
            if (selectedItems.containsKey(key)) {
                selectedItems.remove(key);
            } else {
                selectedItems.put(key, category);
            }
            countView.setText(getString(R.string.select_project_count_hint, selectedItems.size()));
            adapter.notifyDataSetChanged();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", category.toJsonString());
        setResultAndFinish(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, since they are read without a null check.
        Bundle arguments = getArguments();
        this.clientId = arguments.getString("clientId");
        arguments.getString("group_name");
        this.groupNumber = arguments.getString("group_number");
        selectType = arguments.getInt("select_type");
        initialText = arguments.getString("text");
    }
}
