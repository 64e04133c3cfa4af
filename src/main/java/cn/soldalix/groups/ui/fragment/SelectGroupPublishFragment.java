/*
 * Lets the user pick groups to forward a text message to, then sends one forward request.
 * onActivityCreated runs the nested GroupListLoader once, hands it the rows through setResult, and
 * registers the same loader, which onCreateLoader returns. onLoadFinished filters the rows and
 * binds a checkable adapter. A tap on an ordinary group toggles its number in selectedIds, and the
 * right title button forwards to those. A tap on a type "23" group opens an organization picker
 * instead; its category reply forwards to that group alone, with the category attached. A
 * successful reply with id 1026 shows a toast and finishes with a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.loader.GroupListLoader.GroupEntry;
import cn.soldalix.groups.logic.loader.GroupListLoader.GroupEntry;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 选择要转发的群组
 * 
 */
@FragmentName("SelectGroupPublishFragment")
public class SelectGroupPublishFragment extends BaseListFragment<GroupEntry> implements
		LoaderManager.LoaderCallbacks, CheckableListAdapter.ItemProvider<GroupEntry> {

	private CheckableListAdapter<GroupEntry> adapter;
	private String groupNumber;

	/**
	 * The "text" argument; it becomes the forwarded content only when it is non-empty.
	 */
	private String textContent;
	private GroupListLoader groupLoader;

	private MessageManager service;

	/** 选择的组织结构id */
	private ArrayList<String> selectedCategoryIds;

	/** 选择的群组id */
	private ArrayList<String> selectedIds;

	private Uri contentUri;

	private String groupType;

	/**
	 * 过滤群组列表
	 */
	private void filterGroups(ArrayList<GroupEntry> data) {
		// Filtering runs only when this screen was opened for a type "23" group; for other types
		// the list is shown as loaded.
		if ("23".equals(groupType)) {
			if (data != null && !data.isEmpty()) {
				ArrayList<String> groups = new ArrayList<String>();
				Iterator<GroupEntry> it = data.iterator();
				while (it.hasNext()) {
					GroupEntry entry = it.next();
					// The first pass removes every entry that has both an oType and a parent id,
					// and collects the parent ids of those whose oType is 200000000. With X (oType
					// 200000000, parent P), Y (type "23", parent P) and Z (type "1"), X is removed
					// and P is collected.
					if (entry != null && !StringUtils.isEmpty(entry.getOType()) && !StringUtils.isEmpty(entry.getParentId())) {
						if (StringUtils.isEqual(entry.getOType(), String.valueOf(200000000))) {
							groups.add(entry.getParentId());
						}
						it.remove();
					}
				}

				if (!groups.isEmpty()) {
					// The second pass removes each type "23" entry whose parent id was collected,
					// so Y from the example is removed and only Z is left.
					it = data.iterator();
					while (it.hasNext()) {
						GroupEntry entry = it.next();
						if ("23".equals(entry.getType()) && !StringUtils.isEmpty(entry.getParentId())) {
							for (String item : groups) {
								if (entry.getParentId().equals(item)) {
									it.remove();
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fetched lazily through MessageManager.getInstance with the application context.
	 */
	public MessageManager getService() {
		if (service == null) {
			service = MessageManager.getInstance(getActivity()
					.getApplicationContext());
		}
		return service;
	}

	@Override
	public CharSequence getItemText(GroupEntry entry) {
		return StringUtils.nullToEmpty(entry.getName());
	}

	/**
	 * 转发消息到所选群组
	 *
	 * @param ids
	 *            转发的群组
	 * @param id
	 *            转发的组织机构id号
	 * @param category
	 *            组织机构名称
	 */
	protected void forwardToGroups(ArrayList<String> ids, Long id, String category) {
		showLoadingWithId(R.string.select_groups_to_forward_forwarding, true);
		ForwardMessage message = new ForwardMessage();
		message.setGroupNumber(groupNumber);
		// Every number in ids becomes a target of one multi-group message, sent under the current
		// group's number.
		message.setGroupNumbers(ids.toArray(new String[ids.size()]));
		message.setLocalId(MessageManager.randomId());
		message.setVersion("1047");
		message.setType("multiplecreate");
		Utility.fillUserInfo(getActivity(), message, groupNumber,
				getCurrentUserId());
		Utility.fillSenderInfo(message);
		if (!StringUtils.isEmpty(textContent)) {
			message.setContent(textContent);
		}
		message.setShareFlag("1");
		// 附带组织机构信息
		if (id != null && !StringUtils.isEmpty(category)) {
			message.setCategoryId(id);
			message.setCategoryName(category);
		}
		ensureHandler();
		getService().saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
	}

	/**
	 * 获取选择状态
	 *
	 * @param item
	 *            对应item
	 */
	@Override
	public boolean isItemChecked(GroupEntry item) {
		// A row shows as checked when its group number is in selectedIds; a null item or a null
		// list means unchecked.
		return item != null && selectedIds != null
				&& selectedIds.contains(item.getNumber());
	}

	@Override
	public void onResponse(Response response) {
		if (!isAdded()) {
			return;
		}

		MessageResp resp;
		switch (response.getRequestInfo().getRequestId()) {
		// On success the screen finishes with an empty result intent; on failure the progress is
		// closed and the server message shown.
		case 1026:
			dismissProgress();
			resp = (MessageResp) response.getData();
			if (resp != null && resp.getCode() == 1) {
				showShortToast(R.string.select_groups_to_forward_successful);
				Intent intent = new Intent();
				setResultAndFinish(intent);
			} else {
				UIAction.showResponseMessage(this, getActivity(), response, 0);
			}
			break;
		default:
			super.onResponse(response);
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (contentUri == null) {
			contentUri = MessageManager.buildMessageUri(groupNumber);
		}
		groupLoader = new GroupListLoader(getActivity(), getCurrentUserId(), new String[] { "1",
                "2", "23", "23" });
		// Loads on this thread before initLoader, so the rows are ready when LoaderManager uses
		// the loader returned by onCreateLoader.
		ArrayList<GroupEntry> data = groupLoader.loadInBackground();
		groupLoader.setResult(data);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (data == null)
			return;

		switch (requestCode) {

		// The picker returns the chosen category as JSON in "text"; an empty or unparsable reply
		// leaves the screen open without forwarding.
		case 1: {
			if (data.hasExtra("text")) {
				String json = data.getStringExtra("text");
				if (!StringUtils.isEmpty(json)) {
					CategoryResp.Category cat = CategoryResp.Category.fromJson(json);
					if (cat != null) {
						forwardToGroups(selectedCategoryIds, cat.getId(), cat.getName());
					}
				}
			}
		}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.title_right_img_btn: {
			// The button does nothing until at least one ordinary group is checked.
			if (selectedIds == null || selectedIds.isEmpty())
				return;
			forwardToGroups(selectedIds, null, null);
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
		Bundle bundle = getArguments();
		if (bundle != null) {
			groupNumber = bundle.getString("group_number");
			groupType = bundle.getString("group_type");
			textContent = bundle.getString("text");
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return groupLoader;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the selection means a recreated view starts with no groups checked.
		if (selectedIds != null) {
			selectedIds.clear();
		}
	}

	@Override
	public synchronized void onItemClick(AdapterView parent, View view, int position, long id) {
		GroupEntry entry = (GroupEntry) parent.getItemAtPosition(position);
		if (entry == null) {
			return;
		}
		String itemId = entry.getNumber();
		if (StringUtils.isEmpty(itemId)) {
			return;
		}
		// Type "23" groups are not toggled; they open the organization picker with request code 1,
		// which onActivityResult handles.
		if ("23".equals(entry.getType())) {
			//进入组织结构界面
			Intent intent = NormalActivity.buildOrganizationIntent(getActivity(), itemId,
					entry.getName(), "", "", "", "");
			intent.putExtra("group_type", entry.getType());
			startActivityForResult(intent, 1);

			if (selectedCategoryIds == null) {
				selectedCategoryIds = new ArrayList<String>();
			}
			selectedCategoryIds.clear();
			selectedCategoryIds.add(itemId);
		} else {
			if (selectedIds == null) {
				selectedIds = new ArrayList<String>();
			}
			// The second tap on the same group removes it, and the row's checkbox is set directly
			// so the adapter does not need to be refreshed.
			if (!selectedIds.contains(itemId)) {
				selectedIds.add(itemId);
				((CheckBoxView.CheckableChild) view).setChecked(true);
			} else {
				selectedIds.remove(itemId);
				((CheckBoxView.CheckableChild) view).setChecked(false);
			}
		}

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Filtering removes rows from this same list before the adapter receives it.
		ArrayList<GroupEntry> items = (ArrayList<GroupEntry>) data;
		if (items != null) {
			filterGroups(items);
		}
		// The adapter is built on the first delivery; later deliveries only swap its items.
		if (adapter == null) {
			adapter = new CheckableListAdapter<GroupEntry>(getActivity(), R.layout.select_list_item, false);
			adapter.setItemProvider(this);
			adapter.setShowCheckbox(true);
			adapter.setItems(items);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
		UIAction.setTitleRes(this, R.string.publish_message_list_forward);

	}

	static class GroupListLoader extends cn.soldalix.groups.logic.loader.GroupListLoader {
		private String userId;

		/**
		 * constructor
		 *
		 * @param context
		 *            The context
		 * @param userId
		 *            用户id
		 */
		public GroupListLoader(Context context, String userId, String[] type) {
			// The type array goes to the base loader, but buildSelection below sets its own
			// selection and arguments.
			super(context, userId, type, null);
			this.userId = userId;
		}

		@Override
		protected boolean needsLoad() {
			// A reload happens only when a content change has been flagged; otherwise the result
			// set in onActivityCreated is kept.
			return takeContentChanged();
		}

		@Override
		protected void buildSelection() {
			// Selects the user's groups of type 1, 2, 23 or 5 whose status is '1'; the last
			// argument binds the userId placeholder.
			selection = "MGroup.type IN (?,?,?,?) AND MGroup.status IN ('1') AND MGroup.userId=?";

			selectionArgs = new String[] { "1", "2", "23", "5", userId };

		}
	}
}
