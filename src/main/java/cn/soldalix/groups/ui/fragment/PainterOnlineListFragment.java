/*
 * Shows which members of a group are online and, when answering is allowed, lets the user pick one
 * of them to answer. onActivityCreated loads the group's member list from a cache file, requests a
 * fresh list, and starts a background thread that calls PainterManager.sendOnlinePersons. Online
 * user ids arrive as a local broadcast, which OnlineMemberReceiver passes to handleMessage through
 * the Handler as message 1. refreshOnlineMembers keeps the members whose ids appear in that
 * broadcast, gives them to the grid adapter and puts the online and total counts in the title. A
 * grid tap opens an option picker, and its answer option sends the answer asynchronously and
 * finishes with the member's JSON as the result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PainterOnlineListFragment")
public class PainterOnlineListFragment extends BaseFragment
		implements Handler.Callback, View.OnClickListener, MemberGridView.OnGridItemClickListener, OptionPicker.OnOptionSelectedListener {

	private OnlineMemberReceiver receiver;
	/**
	 * User ids from the latest broadcast; refreshOnlineMembers removes matched ids during its scan
	 * and appends them again, so matched ids move to the end.
	 */
	private List<String> pendingUserIds;
	/**
	 * Full group member list, from the cache file or from a successful response 282; the online
	 * list is always a subset of it.
	 */
	private List<GroupRelationInfo> members;
	private OnlineMemberAdapter memberAdapter;
	private MemberGridExtGridView memberGrid;

	/**
	 * Messages sent here are handled by this fragment's handleMessage.
	 */
	private Handler handler = new Handler(this);
	private String msgId;
	private String role;
	private String groupNumber;
	/**
	 * Set from the "allow_answer" argument; when false, no grid click listener is installed, so
	 * the answer picker cannot open.
	 */
	private boolean allowAnswer = false;
	/**
	 * Remembered by showAnswerDialog so onOptionSelected knows which member the chosen option
	 * applies to.
	 */
	private GroupRelationInfo selectedMember;

	/**
	 * Does nothing for a null member, for the current user's own entry, or while the picker is
	 * already showing, so repeated taps cannot stack dialogs.
	 */
	private void showAnswerDialog(GroupRelationInfo member) {
		if(member == null) {
			return;
		}

		if (StringUtils.isSame(member.getUserId(), getCurrentUserId())) {
			return;
		}

		if (actionSheet != null && actionSheet.isShowing()) {
			return;
		}

		selectedMember = member;

		if (actionSheet == null) {
			actionSheet = new OptionPicker(getActivity());
			actionSheet.setOnOptionSelectedListener(this);
		}

		// Clearing first keeps the option list from growing each time the picker is reused.
		actionSheet.clear();
		actionSheet.add(1, R.string.vc_answer_painter);
		actionSheet.add(2, R.string.cancel);
		actionSheet.show();
	}

	/**
	 * Created lazily and set to null in onDestroyView, so a recreated view builds a fresh picker.
	 */
	private OptionPicker actionSheet;

	/**
	 * 广播接受者
	 */
	private class OnlineMemberReceiver extends BroadcastReceiver {

		public Handler handler;

		public OnlineMemberReceiver(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops broadcasts that arrive after the fragment is detached.
			if (!isAdded()) {
				return;
			}
			String action = intent.getAction();
			if ("cn.soldalix.classtree.action.VC_ONLINE_PERSON".equals(action) ) {
				String text = intent.getStringExtra("text");
				if(StringUtils.isEmpty(text)) {
					return;
				}
				// The text is handed to the Handler rather than parsed here; handleMessage acts
				// only on what == 1.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = text;
				handler.sendMessage(msg);
			}
		}
	}

	public class OnlineMemberAdapter extends MemberGridAdapter {

		private LayoutInflater inflater;
		private List<GroupRelationInfo> members;
		private View.OnClickListener deleteClickListener;

		/**
		 * 构造适配器
		 *
		 * @param context 上下文
		 */
		public OnlineMemberAdapter(Context context) {
			// getView uses this inflater and ignores the one passed to it.
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
			GridItemViews.MemberViewHolder holder;
			if (convertView == null) {
				// Uses the layout that has a delete icon and hides the icon at once; recycled
				// views keep it hidden.
				convertView = this.inflater.inflate(R.layout.members_grid_item_del, parent, false);
				holder = new GridItemViews.MemberViewHolder();
				convertView.setTag(holder);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.name);
				holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);
				if (holder.deleteView != null) {
					holder.deleteView.setVisibility(View.GONE);
				}
			} else {
				holder = (GridItemViews.MemberViewHolder) convertView.getTag();
			}

			GroupRelationInfo gp = (GroupRelationInfo) getItem(position);
			if (gp != null) {
				holder.nameText.setText(StringUtils.nullToEmpty(gp.getName()));
				ImageLoaderUtils.displayAvatar(holder.iconView, gp.getAvatar());
				if (holder.deleteView != null) {
					if (deleteClickListener != null) {
						holder.deleteView.setTag(gp);
					}
				}
			} else {
				holder.nameText.setText("");
				// Cancelling the pending load before setting the default avatar stops an old image
				// from landing on a recycled cell.
				ImageLoaderUtils.cancelDisplayTask(holder.iconView);
				holder.iconView.setImageResource(R.drawable.ic_avatar_def_2);
				if (holder.deleteView != null) {
					holder.deleteView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		public void setMembers(List<GroupRelationInfo> members) {
			this.members = members;
		}

		@Override
		public int getCount() {
			return members == null ? 0 : members.size();
		}

		@Override
		public Object getItem(int position) {
			return members == null ? null : members.get(position);
		}
	}


	/**
	 * Registers at most once while a receiver exists; unregisterOnlineReceiver sets it to null, so
	 * a recreated view registers again.
	 */
	private void registerOnlineReceiver(){
		if (receiver == null) {
			receiver = new OnlineMemberReceiver(handler);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.soldalix.classtree.action.VC_ONLINE_PERSON");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		}
	}

	//<editor-fold desc="生命周期">
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// Arguments must be present; without them getArguments returns null and this line throws.
		msgId = bundle.getString("msg_id");
		role = bundle.getString("role");
		groupNumber = bundle.getString("group_number");
		allowAnswer = bundle.getBoolean("allow_answer", false);
	}

	@Nullable
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.read_member_grid, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		UIAction.setTitleRes(this, R.string.online_person_title);

		memberGrid = (MemberGridExtGridView)view.findViewById(R.id.grid);
		// The adapter outlives view recreation, so a rebuilt grid gets the same adapter and its
		// current list.
		if (memberAdapter == null) {
			memberAdapter = new OnlineMemberAdapter(getActivity());
		}
		memberGrid.setMembers(memberAdapter);

		if (allowAnswer) {
			memberGrid.setOnGridItemClickListener(this);
		}

		registerOnlineReceiver();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String uid = getCurrentUserId();
		final String key = GroupManager.buildGroupFileKey(uid, "account", groupNumber, null);
		long ts = 0L;
		GroupResp cache = Utility.readCacheFile(getActivity(), uid, key, GroupResp.class);
		// Only a cache with code 1 is used; otherwise ts stays 0 and members stays unset until the
		// response arrives.
		if (cache != null && cache.getCode() == 1) {
			ts = cache.getTs();
			members = cache.getRelations();
		}
		ensureHandler();
		new GroupManager(getActivity().getApplicationContext()).getGroupAccountList(uid, groupNumber, ts,
				"account", true, new WeakRefResponseListener(this));

		final Context appContext = getActivity().getApplicationContext();
		// sendOnlinePersons runs off the main thread; the application context is captured so the
		// thread does not hold the activity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PainterManager.getInstance(appContext).sendOnlinePersons(msgId, role);
			}
		}).start();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		unregisterOnlineReceiver();
		if (actionSheet != null) {
			// Dismissed here because the picker was built from this fragment's activity.
			if (actionSheet.isShowing()) {
				actionSheet.dismiss();
			}
			actionSheet = null;
		}
	}

	private void unregisterOnlineReceiver() {
		if (receiver == null) {
			return;
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		receiver = null;
	}
	//</editor-fold>

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
		if (requestId == 282) {
			GroupResp param = (GroupResp) response.getData();
			if (param != null && param.getCode() == 1) {
				List<GroupRelationInfo> info = param.getRelations();
				// An empty or missing relation list keeps the cached members instead of clearing
				// them.
				if (info != null && !info.isEmpty()) {
					members = info;
					refreshOnlineMembers();
				}
			}
		} else {
			super.onResponse(response);
		}
	}



	@Override
	public boolean handleMessage(Message msg) {
		if (!isAdded()) {
			return false;
		}
		if (msg.what == 1) {
			// A parse failure or an empty id list leaves the shown grid unchanged.
			ClassroomMessage cp = ClassroomMessage.parse((String) msg.obj);
			if (cp == null) {
				return false;
			}
			List<String> userIds = cp.getUserIds();
			if (userIds != null && !userIds.isEmpty()) {
				pendingUserIds = userIds;
				refreshOnlineMembers();
			}
		}
		// Returns false for every message.
		return false;
	}

	/**
	 * Example: members [A, B, C] with A as the current user, pending [C, A]. A matches and is
	 * inserted at index 0, pending becomes [C] and tmp [A]. B matches nothing. C matches and is
	 * appended, pending becomes [] and tmp [A, C]. Pending is then restored to [A, C], the grid
	 * shows [A, C] and the title is formatted with 2 and 3.
	 */
	private synchronized void refreshOnlineMembers() {
		// If either list is missing, only the title is reset; the adapter keeps whatever it showed
		// before.
		if (members == null || members.isEmpty() || pendingUserIds == null || pendingUserIds.isEmpty()) {
			UIAction.setTitleRes(this, R.string.online_person_title);
			return;
		}
		List<GroupRelationInfo> onlinePersons = new ArrayList<>();

		List<String> tmp = null;
		for (GroupRelationInfo info : members) {
			for (String userId : pendingUserIds) {
				if (StringUtils.isSame(info.getUserId(), userId)) {
					if (StringUtils.isSame(userId, getCurrentUserId())) {
						// The current user is placed at the front; other matches keep the member
						// list's order.
						onlinePersons.add(0,info);
					} else {
						onlinePersons.add(info);
					}
					if (tmp == null) {
						tmp = new ArrayList<>();
					}
					if (!tmp.contains(userId)) {
                        tmp.add(userId);
                    }
					// The break is required because the inner loop iterates pendingUserIds.
					// Continuing that iteration after remove would throw
					// ConcurrentModificationException.
					pendingUserIds.remove(userId);
					break;
				}
			}
		}

		if (tmp != null && !tmp.isEmpty()) {
			// Matched ids are put back so a later refresh, such as after response 282, can still
			// match them.
			pendingUserIds.addAll(tmp);
		}

		if (memberAdapter != null) {
			memberAdapter.setMembers(onlinePersons);
			memberGrid.refresh();
		}

		if(onlinePersons.isEmpty()){
			UIAction.setTitleRes(this, R.string.online_person_title);
		}
		else{
			UIAction.setTitleText(this, getString(R.string.online_person_fmt_title, onlinePersons.size(),members.size()));
		}
	}

	@Override
	public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem item) {
		if (!isAdded()) {
			return;
		}
		// Only option 1 acts; cancel (id 2) matches no case and just closes the picker.
		if (optionPicker == actionSheet) {
			switch (item.getId()) {
			case 0:
				break;
			case 1:
				if (selectedMember == null) {
					return;
				}
				final PainterManager painterManager = PainterManager.getInstance(getActivity().getApplicationContext());
				painterManager.runAsync(new Runnable() {
					@Override
					public void run() {
						// Runs on PainterManager's async path; the fragment finishes with the
						// member JSON under "text" only when sendAnswer returns true.
						if (painterManager.sendAnswer(msgId, role, selectedMember)) {
							Intent data = new Intent();
							data.putExtra("text", selectedMember.toJson());
							setResultAndFinish(data);
						}
					}
				});
				break;
			}
		}
	}

	@Override
	public boolean onGridItemClick(MemberGridView memberGridView, int pageIndex, int position, View v, Object obj) {
		if (obj instanceof GroupRelationInfo) {
			showAnswerDialog((GroupRelationInfo) obj);
		}
		return false;
	}
}
