/*
 * Loads a table of summary history entries for one group, message type and time window, and shows
 * each entry as a name and value row. Tapping a row opens a detail screen. onCreate copies every
 * setting from the arguments, onActivityCreated sends the request, and the reply with request id
 * 10497 fills the adapter. A tap goes from onItemClick, which builds a subtitle, to
 * openSummaryItem, which picks the target by message type, group type and item type. Items of type
 * "tab" have their parameters packed into a JSON object, which openTabSummary unpacks to choose a
 * page by message type.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.homework.HomeworkSummaryPageFragment;

import java.util.List;

@FragmentName("SummaryExpandHistoryFragment")
public class SummaryHistoryFragment extends BaseListFragment2<TableResp.TableData.TableItem> {

    /**
     * Shown as the screen title and used as the title of pages opened from openTabSummary.
     */
    private String title;
    private String groupType;
    private String groupName;
    private String messageType;
    private String groupNumber;
    private String startTime;
    private String endTime;
    /**
     * Forwarded unchanged to every detail screen opened from this list.
     */
    private boolean hasHistory;

    @Override
    protected int getLayoutRes() {
        return R.layout.pref_sub_list_divider;
    }

    /**
     * Created on the first call; every later call returns the same adapter.
     */
    @Override
    protected PrefItemAdapter2<TableResp.TableData.TableItem> getAdapter() {
        if (adapter == null) {
            adapter = new PrefItemAdapter2<TableResp.TableData.TableItem>(getActivity(), getItemLayoutRes(), true);
            adapter.setSource(new ItemTextProvider());
        }
        return adapter;
    }

    /**
     * A null name is shown as empty text.
     */
    @Override
    protected String getItemTitle(TableResp.TableData.TableItem item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    /**
     * A null value is shown as empty text.
     */
    @Override
    protected String getItemValue(TableResp.TableData.TableItem item) {
        return StringUtils.nullToEmpty(item.getValue());
    }

    /**
     * Replies that arrive after the fragment is detached are dropped before any view is touched.
     */
    @Override
    public void onResponse(Response response) {

        if (!isAdded()) {
            return;
        }

        int r = response.getRequestInfo().getRequestId();
        Object data = response.getData();
        switch (r) {
            case 10497:
                TableResp resp = (TableResp) data;
                // A null reply or any code other than 1 only shows the reply's message.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                TableResp.TableData table = resp.getTable();
                if (table != null) {
                    List<TableResp.TableData.TableItem> items = table.getItems();
                    // A missing table or an empty item list leaves the current rows unchanged.
                    if (items != null && !items.isEmpty()) {
                        showSummaries(items);
                    }
                }
                return;

        }

        // Request ids not handled above go to the parent.
        super.onResponse(response);
    }

    private void showSummaries(List<TableResp.TableData.TableItem> items) {
        PrefItemAdapter2<TableResp.TableData.TableItem> adapter = getAdapter();
        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new SummaryLogic from the application context on each call. The reply comes back to
     * onResponse through a WeakRefResponseListener wrapping this fragment.
     */
    private void loadSummaryHistory() {
        ensureHandler();
        SummaryLogic logic = new SummaryLogic(getActivity().getApplicationContext());
        logic.loadNewSummaryHistory(getCurrentUserId(), messageType, groupNumber, startTime, endTime, new WeakRefResponseListener(this));
    }

    /**
     * The history is requested each time onActivityCreated runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSummaryHistory();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, because getArguments is used without a null check.
        Bundle data = getArguments();

        title = data.getString("title");
        groupType = data.getString("group_type");
        groupName = data.getString("group_name");
        messageType = data.getString("message_type");
        groupNumber = data.getString("group_number");
        startTime = data.getString("start_time");
        endTime = data.getString("end_time");
        hasHistory = data.getBoolean("has_history");
    }

    /**
     * Header rows and items without params are ignored. The subtitle is the name followed directly
     * by the value: for example, "Week 3" and "12" give "Week 312". It stays null when both are
     * empty.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView l = (ListView) parent;
            int i = position - l.getHeaderViewsCount();
            if (i < 0) {
                return;
            }
        }

        TableResp.TableData.TableItem item = (TableResp.TableData.TableItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        TableResp.TableData.TableItem.TableItemParams params = item.getParams();
        if (params == null) {
            return;
        }

        String subtitle = null;
        if (!StringUtils.isEmpty(item.getName()) || !StringUtils.isEmpty(item.getValue())) {
            subtitle = StringUtils.nullToEmpty(item.getName()) + StringUtils.nullToEmpty(item.getValue());
        }
        openSummaryItem(item, subtitle, groupType, groupName, messageType, groupNumber, hasHistory);
    }

    /**
     * The groupType and groupNumber parameters hide the fields of the same names; the only caller
     * passes the field values, so both hold the same values here. Type 1196 adds msg_id to the
     * default intent. Type 1005 opens either a user summary or an evaluation page. Every other
     * type uses the item type to choose a history screen, a tab page or the default.
     */
    private void openSummaryItem(TableResp.TableData.TableItem item, String subtitle, String groupType, String groupName,
                                 String typeFrom, String groupNumber, boolean hasHistory) {
        TableResp.TableData.TableItem.TableItemParams params = item.getParams();
        if (params == null) {
            return;
        }

        // SummaryInnerFragment is the default target. The branches below replace it by message
        // type.
        Intent intent = NormalActivity.createSummaryIntent(getActivity(), subtitle, groupType, groupName,
                typeFrom, groupNumber,
                params.getStartDate(), params.getEndDate(), hasHistory, SummaryInnerFragment.class);

        // Rebuilds the same default intent and adds the item's msg_id.
        if ("1196".equals(typeFrom)) {
            intent = NormalActivity.createSummaryIntent(getActivity(), subtitle, groupType, groupName,
                    typeFrom, groupNumber,
                    params.getStartDate(), params.getEndDate(), hasHistory, SummaryInnerFragment.class);
            intent.putExtra("msg_id", params.getMsgId());
        } else if ("1005".equals(typeFrom)) {
            // Group type "2" opens the current user's own summary and returns at once, so that
            // intent never gets the summmary_show_push_set extra added below.
            if ("2".equals(this.groupType)) {
                startActivity(NormalActivity.createUserSummaryIntent(getActivity(),
                        params.getStartDate(), groupName, typeFrom, this.groupNumber, groupType, hasHistory, params.timeType,
                        params.getStartDate(), params.getEndDate(), UserInfo.getInstance().getUserId(), null));
                return;
            }
            // Other group types open the evaluation page with the item's dates and time type, and
            // carry the grade id from this fragment's arguments.
            intent = NormalActivity.createPageIntent(getActivity(), this.groupNumber,
                    params.getStartDate(), params.getEndDate(), typeFrom, params.timeType, "2",
                    EvaluationViewPageFragment.class);
            intent.putExtra("group_type", groupType);
            intent.putExtra("grade_name", groupName);
            intent.putExtra("has_history", hasHistory);
            intent.putExtra("title", subtitle);
            intent.putExtra("grade_id", getArguments().getString("grade_id"));
        } else {
            // A null item type matches neither "history" nor "tab" and keeps the default intent.
            if ("history".equals(StringUtils.nullToEmpty(item.getType()))) {
                intent = NormalActivity.createHistoryIntent(getActivity(), StringUtils.nullToEmpty(item.getName()),
                        groupType, groupName,
                        typeFrom, groupNumber,
                        params.getStartDate(), params.getEndDate());
                intent.putExtra("has_history", hasHistory);
            } else if ("tab".equals(StringUtils.nullToEmpty(item.getType()))) {
                // Only non-empty params are copied into the JSON object; openTabSummary reads a
                // missing key as null.
                JsonObject object = new JsonObject();
                if (!StringUtils.isEmpty(params.getStartDate())) {
                    object.addProperty("startDate", params.getStartDate());
                }
                if (!StringUtils.isEmpty(params.getEndDate())) {
                    object.addProperty("endDate", params.getEndDate());
                }
                if (!StringUtils.isEmpty(params.getGroupId())) {
                    object.addProperty("groupId", params.getGroupId());
                }
                if (!StringUtils.isEmpty(params.getMsgId())) {
                    object.addProperty("msgId", params.getMsgId());
                }
                if (!StringUtils.isEmpty(params.getId())) {
                    object.addProperty("id", params.getId());
                }
                ReportResp.TableData.TableRow2 r = new ReportResp.TableData.TableRow2();
                r.setParams(object);
                openTabSummary(r);
                return;
            }
        }
        // Only the default, 1196, evaluation-page and history paths reach this point; the
        // user-summary and tab paths return earlier.
        intent.putExtra("summmary_show_push_set", false);
        startActivity(intent);
    }

    // 进入统计项具体页面
    private void openTabSummary(ReportResp.TableData.TableRow2 item) {
        // Reads each optional key as a string and leaves it null when absent. The object built in
        // openSummaryItem holds only non-empty strings, so getAsString never meets a JSON null on
        // that path.
        JsonObject m = item.getParams();
        if (m == null) {
            return;
        }

        String startDate = null;
        if (m.has("startDate")) {
            JsonElement jsonElement = m.get("startDate");
            startDate = jsonElement.getAsString();
        }

        String endDate = null;
        if (m.has("endDate")) {
            JsonElement jsonElement = m.get("endDate");
            endDate = jsonElement.getAsString();
        }

        String groupId = null;
        if (m.has("groupId")) {
            JsonElement jsonElement = m.get("groupId");
            groupId = jsonElement.getAsString();
        }

        String msgId = null;
        if (m.has("msgId")) {
            JsonElement jsonElement = m.get("msgId");
            msgId = jsonElement.getAsString();
        }

        String id = null;
        if (m.has("id")) {
            JsonElement jsonElement = m.get("id");
            id = jsonElement.getAsString();
        }

        String userId = null;
        if (m.has("userId")) {
            JsonElement jsonElement = m.get("userId");
            userId = jsonElement.getAsString();
        }


        Intent intent = null;

        // An empty or missing groupId falls back to the group number from the arguments: for
        // example, no groupId and group number "g1" target "g1". Missing dates become empty
        // strings.
        final String targetGroupId = StringUtils.isEmpty(groupId) ? groupNumber : groupId;
        String startTime = StringUtils.nullToEmpty(startDate);
        String endTime = StringUtils.nullToEmpty(endDate);
        // Types 1002, 1003 and 1123 open the homework summary page and 1186 opens the evaluation
        // page. Any other type leaves intent null, so nothing opens.
        if ("1002".equals(messageType)
                || "1003".equals(messageType)
                || "1123".equals(messageType)) {
            intent = NormalActivity.createPageIntent(getActivity(), targetGroupId, startTime, endTime,
                    messageType, "", "", HomeworkSummaryPageFragment.class);

        } else if ("1186".equals(messageType)) {
            intent = NormalActivity.createPageIntent(getActivity(), targetGroupId, startTime, endTime, messageType,
                    "", "", EvaluationViewPageFragment.class);
        }
        if (intent != null) {
            // Optional ids are added only when non-empty. The title passed is this screen's title,
            // not the tapped item's subtitle.
            if (!StringUtils.isEmpty(msgId)) {
                intent.putExtra("msg_id", msgId);
            }
            if (!StringUtils.isEmpty(userId)) {
                intent.putExtra("userId", userId);
            }
            if (!StringUtils.isEmpty(id)) {
                intent.putExtra("id", id);
            }
            intent.putExtra("group_type", groupType);
            intent.putExtra("grade_name", groupName);
            intent.putExtra("has_history", hasHistory);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    /**
     * Shows the title and group name from the arguments in the title bar and sets the list divider
     * height to zero.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        listView.setDividerHeight(0);
    }
}
