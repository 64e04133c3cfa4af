/*
 * Lists supervisor evaluation summaries as header rows with child rows and opens a detail search
 * for a tapped row. Arguments are read in onCreate and the adapter is built in onViewCreated.
 * onActivityCreated then finds the group's parent id, loads the list and registers a local
 * broadcast receiver whose messages reload it. Replies 317 and 332 are flattened into one mixed
 * list of GroupChild or EduSchool objects, which the title, subtitle and type providers read back
 * by class. The right title button reopens the screen with the other list type.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupStatsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.SettingsListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 督导评估列表
 */
@FragmentName("SupervisorEvaluationFragment")
public class SupervisorEvaluationFragment extends BaseListFragment<Object> implements SettingsListAdapter.TitleProvider,
		SettingsListAdapter.SubtitleProvider, SettingsListAdapter.ItemTypeProvider, Handler.Callback {

	private Context context;
	private SettingsListAdapter adapter;
	private String groupId;
	private String groupNumber;
	private String groupName;
	private String groupType;
	private String messageType;
	/**
	 * Taken from the "type" argument, default 2; it is sent with the list request, picks the right
	 * button label, and decides whether a row's value is parsed on click.
	 */
	private int listType;
	/**
	 * Parent id of the group found by number, or null when no group matches; it is passed as is to
	 * the list request and the detail screen.
	 */
	private String sourceId;
	/**
	 * Created on the first row click and then reused, so fields set by an earlier click stay
	 * unless a later click overwrites them.
	 */
	private SearchMessageFragment.SearchOptions evaluationParams;
	/**
	 * The last reply to 317 or 332; its title and date range are read when a row is clicked.
	 */
	private GroupStatsResp summaryData;
	private String title;
	private UIAction.CommonReceiver refreshReceiver;

	@Override
	protected int getLayoutResId() {
		return R.layout.pref_sub_list_view;
	}

	@Override
	protected int getTitleResId() {
		return R.string.supervisor_evaluation_title;
	}

	/**
	 * Called by the refresh receiver's Handler; every message reloads the list, whatever its what
	 * value.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		loadList();
		return true;
	}

	/**
	 * Fetches the list for the current user, parent id and list type; the reply comes back through
	 * handleResponse.
	 */
	private void loadList() {
		ensureHandler();
		new GroupManager(getActivity().getApplicationContext())
				.getSupervisorList(getCurrentUserId(), sourceId, listType, new WeakRefResponseListener(this));
	}

	@Override
	protected void handleResponse(Response response){
		int requestId = response.getRequestInfo().getRequestId();
		List list=null;
		switch (requestId) {
			// Each group becomes a header GroupChild carrying only its name, followed by its
			// children. Example: groups G1 [a, b] and G2 [] give rows G1, a, b, G2.
			case 317:
				summaryData = (GroupStatsResp) response.getData();
				List<GroupStatsResp.GroupItem> groups = null;
				if (summaryData != null && summaryData.getCode() == 1) {
					 groups = summaryData.items;
				}else{
					// A failed reply shows the message and returns, leaving the current rows and
					// subtitle unchanged.
					UIAction.showResponseMessage(this, getActivity(), response, 0);
					return;
				}
				// An empty group list returns before the title and rows are updated, so the old
				// rows stay.
				if (Utility.isEmpty((Collection) groups)) {
					return;
				}
				list = new ArrayList();
				for (GroupStatsResp.GroupItem group : groups) {
					GroupStatsResp.GroupItem.GroupChild groupChild = new GroupStatsResp.GroupItem.GroupChild();
					groupChild.name = group.name;
					list.add(groupChild);
					if (Utility.isNotEmpty((Collection) group.childs)) {
						list.addAll(group.childs);
					}
				}
				break;
			// School groups are flattened the same way: each becomes a header EduSchool with only
			// schoolName set, followed by its schools.
			case 332:
				summaryData = (GroupStatsResp) response.getData();
				List<GroupStatsResp.EduGroup> schools = null;
				if (summaryData != null && summaryData.getCode() == 1) {
					schools = summaryData.sgroups;
				}else{
					UIAction.showResponseMessage(this, getActivity(), response, 0);
					return;
				}
				if (Utility.isEmpty((Collection) schools)) {
					return;
				}
				list = new ArrayList();
				for (GroupStatsResp.EduGroup school : schools) {
					GroupStatsResp.EduGroup.EduSchool eduSchool = new GroupStatsResp.EduGroup.EduSchool();
					eduSchool.schoolName = school.name;
					list.add(eduSchool);
					if (Utility.isNotEmpty((Collection) school.schools)) {
						list.addAll(school.schools);
					}
				}
				break;
			// Other request ids go to the base class and return here, which skips the list update
			// below.
			default:
				super.handleResponse(response);
				return;
		}
		// Reached only after a reply with code 1, so summaryData is non-null here.
		title = summaryData.title;
		UIAction.setSubTitleText(this, title);
		adapter.setItems(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the remark for either row class; any other item gets no subtitle.
	 */
	@Override
	public String getSubtitle(int position) {
        Object item = adapter.getItem(position);
        if (item instanceof GroupStatsResp.EduGroup.EduSchool) {
            return ((GroupStatsResp.EduGroup.EduSchool) item).remark;
        }
        else if (item instanceof GroupStatsResp.GroupItem.GroupChild) {
            return ((GroupStatsResp.GroupItem.GroupChild)item).remark;
        }

        return null;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The group's parent id becomes sourceId; it is reset to null first, so a missing group
		// yields null.
		ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(),
				ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
		sourceId = null;
		if (groupInfo != null)
			sourceId = groupInfo.getPId();
		// The list loads before the receiver is registered.
		loadList();
		registerRefreshReceiver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_right_btn:
				// Swaps the list type, so 2 becomes 1 and any other value becomes 2. The current
				// screen is then replaced by a new one with that type.
				int category = listType == 2 ? 1 :2;
				startActivityAndFinish(NormalActivity.createSupervisorEvaluationIntent(getActivity(), groupId, groupNumber,
					groupName, groupType, messageType, category));
				break;
			default:
				break;
		}
		// Runs for every click, including the right button after the swap.
		super.onClick(v);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		groupId = bundle.getString("group_id");
		groupNumber = bundle.getString("group_number");
		groupName = bundle.getString("group_name");
		groupType = bundle.getString("group_type");
		messageType = bundle.getString("message_type");
		// A missing "type" argument defaults to 2.
		listType = bundle.getInt("type", 2);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering and clearing the field lets registerRefreshReceiver build a new receiver
		// if the view is created again.
		if (refreshReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
			refreshReceiver = null;
		}
	}

	private void registerRefreshReceiver() {
		if (refreshReceiver == null) {
			// Built once and kept in the field; its Handler uses this fragment as its callback, so
			// any message posted to it runs handleMessage.
			refreshReceiver = new UIAction.CommonReceiver(this, new Handler(this), 1,
					"cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
		}
		// The filter accepts only the refresh action.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object item = adapter.getItem(position);
		String equipmentId = null;
		String equipment = null;
		String equipmentType = null;
		String project = null;
		String desc = null;
		int category = 0;
		if (evaluationParams == null) {
			evaluationParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
		}
		// A school row sets category 22, uses the school name as the summary and the group id as
		// the org id, and passes the school id on as text.
		if (item instanceof GroupStatsResp.EduGroup.EduSchool) {
			GroupStatsResp.EduGroup.EduSchool eduSchool= (GroupStatsResp.EduGroup.EduSchool) item;
			equipmentId = eduSchool.schoolName;
			equipment = eduSchool.groupId;
			equipmentType = String.valueOf(eduSchool.schoolId);
			category = 22;
			evaluationParams.setCategory(category);
			evaluationParams.setOrgId(equipment);
		} else if (item instanceof GroupStatsResp.GroupItem.GroupChild){
			GroupStatsResp.GroupItem.GroupChild groupChild= (GroupStatsResp.GroupItem.GroupChild) item;
			equipmentId = groupChild.name;
			project = String.valueOf(groupChild.id);
			desc = groupChild.value;
			category = 5;
			evaluationParams.setCategory(category);
			evaluationParams.setMessageId(project);
		}

		evaluationParams.setTitle(title);
		evaluationParams.setSummary(StringUtils.nullToEmpty(equipmentId));
		evaluationParams.setMessageType("1168");
		// summaryData is non-null once any row exists, because rows are only set after a
		// successful reply.
		evaluationParams.setStartDate(summaryData.startDate);
		evaluationParams.setEndDate(summaryData.endDate);
		evaluationParams.setGroupNumber(groupNumber);
		// The variable is reused: the detail screen gets 0 unless the list type is 1 and a group
		// child value exists, in which case that value is parsed. Example: listType 1 with value
		// "3" passes 3, and listType 2 passes 0. A non-numeric value throws NumberFormatException.
		category = 0;
		if (listType == 1 && desc != null) {
			category = Integer.parseInt(desc);
		}
		startActivity(SearchSupervisorEvaluationFargment.createIntent(getActivity(), evaluationParams,
				listType, category, sourceId, equipmentType));
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
		int supervisorEvaluationResId;
		// List type 2 gets the project label on the right button; every other value gets the
		// school label.
		switch (listType) {
			case 2:
				supervisorEvaluationResId = R.string.supervisor_evaluation_right_title_project;
				break;
			default:
				supervisorEvaluationResId = R.string.supervisor_evaluation_right_title_school;
				break;
		}
		UIAction.setRightTitleButton(view, supervisorEvaluationResId, this);
		adapter = new SettingsListAdapter(context);
		adapter.setTitleProvider(this);
		adapter.setSubtitleProvider(this);
		adapter.setTypeProvider(this);
		// Every row uses the pref_item_a layout set here.
		adapter.setLayoutRes(R.layout.pref_item_a);
		listView.setAdapter(adapter);
	}

	/**
	 * Returns type 0 for a school or group child row whose id is null, and type 1 for every other
	 * item, including objects of other classes.
	 */
	@Override
	public int getItemType(int position) {
		Object item = adapter.getItem(position);
		if (item instanceof GroupStatsResp.EduGroup.EduSchool) {
			if(((GroupStatsResp.EduGroup.EduSchool) item).id == null)
				return 0;
			else
				return 1;
		} else if (item instanceof GroupStatsResp.GroupItem.GroupChild) {
			if (((GroupStatsResp.GroupItem.GroupChild) item).id == null)
				return 0;
			else
				return 1;
		}
		return 1;
	}

	/**
	 * Header and child rows share one field: schoolName for schools and name for group children.
	 */
	@Override
	public String getTitle(int position) {
		Object item = adapter.getItem(position);
		if (item instanceof GroupStatsResp.EduGroup.EduSchool) {
			return ((GroupStatsResp.EduGroup.EduSchool) item).schoolName;
		} else if (item instanceof GroupStatsResp.GroupItem.GroupChild) {
			return ((GroupStatsResp.GroupItem.GroupChild) item).name;
		}
		return null;
	}
}
