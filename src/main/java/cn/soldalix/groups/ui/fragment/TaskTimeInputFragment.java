/*
 * Lets the user set task durations for the recipients of one task message and send them back to
 * the server. onActivityCreated loads the message record and its "to" members from local content
 * queries, and ends the screen if the record is missing. The adapter shows each member's duration
 * either as an editable field or as read-only text. Each keystroke is normalised by
 * DecimalTextWatcher and written straight into that member object. onClick then gathers those
 * objects into a Message update, and handleResponse closes the screen once request 1027 succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务时长分配和评定
 * 
 */
@FragmentName("TaskTimeInfoInputFragment")
public class TaskTimeInputFragment extends PrefListFragment {

	private TaskTimeAdapter listAdapter;

	/**
	 * Holds whether the current user manages the group, despite its name; managers may edit every
	 * row.
	 */
	private boolean hasLocalRecord;

	private String msgId;

	private String groupNumber;

	/**
	 * Local record of the message; its type is copied into the update sent on submit.
	 */
	private ContentQueries.ContentRecord taskTime;

	/**
	 * 创建并返回一个可以使用的list adapter.
	 */
	private TaskTimeAdapter getAdapter() {
		if (listAdapter == null) {
			// The adapter's second argument is the current user id, used to let a member edit
			// their own row.
			listAdapter = new TaskTimeAdapter(getActivity(), getCurrentUserId());
		}
		return listAdapter;
	}

	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}

		final int requestId = response.getRequestInfo().getRequestId();

		// Only 1027, the message update sent from onClick, is handled here; the loading dialog is
		// closed before the result is checked.
		if (requestId != 1027) {
			super.handleResponse(response);
			return;
		}

		dismissProgress();
		BaseResp resp = (MessageResp) response.getData();

		if (resp == null || resp.getCode() != 1) {
			UIAction.showResponseMessage(this, getActivity(), response, 0);
			return;
		}

		finishCurrent();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String uid = getCurrentUserId();
		taskTime = ContentQueries.ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());

		if (taskTime == null) {
			finishCurrent();
			return;
		}
		// The current user id is passed as both arguments.
		this.hasLocalRecord = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, uid, uid);

		// Only members linked to the message as "to" are listed.
		ArrayList<ContentQueries.MessageMember> messageMembers = ContentQueries.MessageMember.listMembersByType(ClassTreeContract.MmUris.mmUri, getActivity(), msgId, uid, "to");
		TaskTimeAdapter adapter = getAdapter();
		adapter.setItems(messageMembers);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left_img_btn) {
			super.onClick(v);
		} else {
			// These are the same member objects the text watchers update, so they already hold the
			// typed durations.
			List<ContentQueries.MessageMember> messageMembers = listAdapter.getItems();

            if (messageMembers == null || messageMembers.isEmpty()) {
                return;
            }
			Message m = new Message();
			// msgId and each member's user id must be numeric strings, or Long.parseLong throws
			// NumberFormatException.
			m.setId(Long.parseLong(msgId));
			m.setRefId(MessageManager.randomId());
			Utility.fillSenderInfo(m);
			m.setType(taskTime.getType());
			m.setGroupNumber(groupNumber);
			List<PraiseInfo> praiseInfos = new ArrayList<PraiseInfo>();
			for (ContentQueries.MessageMember member : messageMembers) {
				PraiseInfo info = new PraiseInfo();
				info.setId(member.getId());
				info.setUserId(Long.parseLong(member.getUserId()));
				info.setUserName(member.getUserName());
				info.setAvatar(member.getAvatar());
				// An empty duration is sent as null; any other text is parsed as a float, which
				// the watcher keeps to at most two decimals.
				info.setTaskTime(StringUtils.isEmpty(member.getTaskTime()) ? null : Float.parseFloat(member.getTaskTime()));
				praiseInfos.add(info);
			}
			m.setMemberInfos(praiseInfos);

			ensureHandler();
			MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
			showLoadingWithId(R.string.submitting_data, false);
			// The update is sent with 1 and the group's message URI; the reply comes back through
			// handleResponse.
			manager.updateGroupMessage4(m, getCurrentUserId(), 1,
					new WeakRefResponseListener(this),
					MessageManager.buildMessageUri(groupNumber));
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		groupNumber = bundle.getString("group_number");
		msgId = bundle.getString("msg_id");
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
	}

	@Override
	protected int getTitleResId() {
		return R.string.task_time_action;
	}

	private class TaskTimeAdapter extends BaseListAdapter2<ContentQueries.MessageMember> {

		private String taskId;

		public TaskTimeAdapter(Context context, String taskId) {
			super(context);
			this.taskId = taskId;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			TaskTimeViewHolder holder;
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.task_time_edit_item, parent, false);
				holder = new TaskTimeViewHolder();
				holder.keyView = (TextView) convertView.findViewById(R.id.key);
				holder.inputView = (EditText) convertView.findViewById(R.id.value);
				holder.inputView.addTextChangedListener(new DecimalTextWatcher(holder.inputView));
				holder.valueView = (TextView) convertView.findViewById(R.id.task_time_value);
				holder.itemView = convertView.findViewById(R.id.item);
				convertView.setTag(holder);
			} else {
				holder = (TaskTimeViewHolder) convertView.getTag();
			}

			ContentQueries.MessageMember member = getItem(position);
			String content = StringUtils.nullToEmpty(member.getTaskTime());
			holder.keyView.setText(StringUtils.nullToEmpty(member.getName()));

			// A row is read-only unless the current user is a manager or the row is their own.
			if (!hasLocalRecord && !StringUtils.equals(member.getUserId(), this.taskId)) {
				holder.valueView.setVisibility(View.VISIBLE);
				if (StringUtils.isEmpty(content)) {
					holder.valueView.setText("");
				} else {
					holder.valueView.setText(getString(R.string.task_time_input_fmt, content));
				}
				holder.inputView.setVisibility(View.GONE);
			} else {// 管理员或本人可编辑
				holder.inputView.setVisibility(View.VISIBLE);
				// The tag must be set before setText, because setText fires the watcher, which
				// writes the text into the tagged member.
				holder.inputView.setTag(member);
				holder.inputView.setText(content);
				// Puts the cursor after the last character so typing appends.
				holder.inputView.setSelection(holder.inputView.getText().length());
				holder.valueView.setVisibility(View.GONE);
			}
			UIAction.setBackgroundKeepPadding(holder.itemView, getItemBackground(position));
			return convertView;
		}

		class TaskTimeViewHolder {
			TextView keyView;
			TextView valueView;
			EditText inputView;
			View itemView;
		}

		/**
		 * 限制输入最多两位小数，补全或去掉多余的前导0
		 */
		private class DecimalTextWatcher extends SimpleTextWatcher {

			public EditText editText;

			public DecimalTextWatcher(EditText editText) {
				this.editText = editText;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// For example, "1.234" has 3 digits after the point at index 1, so it is cut to
				// index 1+2+1, giving "1.23".
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString()
								.subSequence(0,
										s.toString().indexOf(".") + 2 + 1);
						editText.setText(s);
						editText.setSelection(editText.getText().length());
					}
				}
				// A lone "." becomes "0."; the next check then sees "0." and leaves it as it is.
				if (s.toString().trim().equals(".")) {
					s = "0" + s;
					editText.setText(s);
					editText.setSelection(s.length());
				}

				// ".5" becomes "0.5".
				if (s.toString().trim().startsWith(".")) {
					s = "0" + s;
					editText.setText(s);
					editText.setSelection(s.length());
				}

				// A leading zero not followed by a point is dropped, so "05" becomes "5" while
				// "0.5" is kept; each setText fires the watcher again on the new text until no
				// rule applies.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						s = s.toString().substring(1);
						editText.setText(s);
						editText.setSelection(editText.getText().length());
					}
				}
				// Whatever the input now holds, after these rewrites, is stored as the member's
				// task time for onClick to submit.
				ContentQueries.MessageMember messageMember = (ContentQueries.MessageMember) editText.getTag();
				messageMember.setTaskTime(editText.getText().toString().trim());
			}
		}
	}
}
