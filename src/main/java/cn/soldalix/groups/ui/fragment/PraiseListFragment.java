/*
 * Shows the people who liked one group message as a pull-to-refresh grid of avatars and names,
 * paging through the server list. The view is set up in onViewCreated; then onActivityCreated
 * fills the grid from a cached response and asks for a fresh first page. Every list request,
 * whether a pull down, a pull up or a reload from the content observer, answers through
 * handleResponse. That method either restarts or extends praiseItems, stores the paging state in
 * nextOffset and listType, and switches the grid's pull modes. The observer is registered with the
 * view and removed in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.VShowLogic;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ScrollChecker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞列表
 * 
 */
@FragmentName("ShowMessagePraiseFragment")
public class PraiseListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		ScrollChecker.ScrollableViewProvider, PullToRefreshBase.OnRefreshListener2, Handler.Callback {

	/**
	 * Created at most once per view; a change to the message URI posts code 1 to uiHandler, which
	 * handleMessage turns into a full reload.
	 */
	private HandlerContentObserver contentObserver;
	private String msgId;
	private String groupNumber;

	/**
	 * Paging cursor from the last response's current page, with 0 meaning no further page; it
	 * stays null until the first response arrives.
	 */
	private Integer nextOffset;

	/**
	 * Dispatches messages to this fragment's handleMessage, so observer callbacks end up on the
	 * handler's thread.
	 */
	private Handler uiHandler = new Handler(this);

	private VShowLogic requestService;

	private View emptyView;

	/**
	 * Cache and request tag, set in onActivityCreated before any request is sent; it must match
	 * the tag used to build the cache key.
	 */
	private String listTag;

	// 点赞列表数据
	private List<PraiseInfo> praiseItems;

	/**
	 * 是否有下一页标记
	 */
	private Integer listType;

	// 点赞列表
	private PullToRefreshGridView gridView;

	/**
	 * 点赞列表数据集适配器
	 */
	private PraiseGridAdapter gridAdapter;

	/**
	 * 注册一个新的{@link android.database.ContentObserver}
	 * 
	 * @param msgId
	 *            消息id
	 */
	private void registerObserver(String msgId) {
		// groupNumber comes from onCreate, so this must run after the arguments are read; the null
		// check keeps a second call from registering a duplicate observer.
		final ContentResolver resolver = getActivity().getContentResolver();
		if (contentObserver == null) {
			contentObserver = new HandlerContentObserver(uiHandler, 1);
			resolver.registerContentObserver(MessageManager.buildSingleUri(groupNumber, msgId),
					true, contentObserver);
		}
	}

	private VShowLogic getRequestService() {
		if (requestService == null) {
			requestService = new VShowLogic(getActivity().getApplicationContext());
		}
		return requestService;
	}

	private PraiseGridAdapter getGridAdapter() {
		if (gridAdapter == null) {
			gridAdapter = new PraiseGridAdapter(getActivity());
		}
		return gridAdapter;
	}

	/**
	 * 反注册{@link android.database.ContentObserver}
	 */
	private void unregisterObserver() {
		// Clearing the field lets registerObserver register again when the view is recreated.
		if (contentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
	}

	@Override
	public View getScrollableView() {
		return gridView.getRefreshableView();
	}

	@Nullable
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.show_praise_grid, container, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// 上拉刷新
		boolean hasNextPage = nextOffset > 0;
		// A page is requested only when the cursor is positive and the server flagged another page
		// as enabled; otherwise the spinner is closed so the pull gesture does not hang.
		if (hasNextPage && listType != null && listType.equals(Constants.ToggleFlag.ENABLED)) {
			ensureHandler();
			getRequestService().getPraiseList(msgId, getCurrentUserId(), nextOffset, listTag,
					false, new WeakRefResponseListener(this));

		} else {
			if (gridView.isRefreshing()) {
				gridView.onRefreshComplete();
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		ensureHandler();
		// A null offset with true asks for the first page again.
		getRequestService().getPraiseList(msgId, getCurrentUserId(), (Integer) null, listTag, true,
				new WeakRefResponseListener(this));
	}

	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}

		final Request requestInfo = response.getRequestInfo();
		final int requestId = requestInfo.getRequestId();
		// Responses to other requests go to the base class; only 9222 is the praise list.
		if (requestId != 9222) {
			super.handleResponse(response);
			return;
		}
		LeaderboardResp resp = (LeaderboardResp) response.getData();
		// On failure or a non-1 code the error is shown and the spinner closed, but the items on
		// screen stay as they were.
		if (resp == null || resp.getCode() != 1) {
			UIAction.showResponseMessage(this, getActivity(), response, 0);
			if (gridView.isRefreshing()) {
				gridView.onRefreshComplete();
			}
			return;
		}

		final VShowLogic.VShowRequestData requestData = (VShowLogic.VShowRequestData) requestInfo.getData();
		final Integer type = requestData.getPraiseType();

		// A null or 0 praise type in the original request starts a new list; any other value
		// appends this page to the items already loaded.
		if (Integer.valueOf(type == null ? 0 : type) == 0) {
			praiseItems = new ArrayList<PraiseInfo>();
		}
		if (gridView.isRefreshing()) {
			gridView.onRefreshComplete();
		}
		listType = resp.getHasNextPage();
		// For example, a response with current page 3 makes the next pull up send offset 3, while
		// a null page stops paging.
		nextOffset = resp.getCurrentPage() == null ? 0 : resp.getCurrentPage();
		// 处理点赞
		List<PraiseInfo> praises = resp.getPraises();
		if (praises == null || praises.isEmpty()) {
			// An empty page removes pull-up and leaves only pull-down refresh; a non-empty page
			// allows both directions.
			if (gridView.getMode() != PullToRefreshBase.Mode.PULL_FROM_START) {
				gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		} else {
			if (praiseItems == null) {
				praiseItems = new ArrayList<PraiseInfo>();
			}
			praiseItems.addAll(praises);
			if (gridView.getMode() != PullToRefreshBase.Mode.BOTH) {
				gridView.setMode(PullToRefreshBase.Mode.BOTH);
			}
		}
		PraiseGridAdapter adapter = getGridAdapter();
		adapter.setItems(praiseItems);
		adapter.notifyDataSetChanged();

		// The empty view follows the accumulated list rather than this page, so an empty later
		// page still shows earlier items.
		List<PraiseInfo> praiseInfos = this.praiseItems;
		if (praiseInfos != null && !praiseInfos.isEmpty()) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1 is the what value given to the content observer; the reload runs on the grid as
		// if the user had pulled down.
		if (msg.what == 1) {
			onPullDownToRefresh(gridView);
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String userId = getCurrentUserId();
		listTag = "praxis_list";
		// The cache key is built from user, message id and list tag, so each message's praise list
		// is cached separately.
		String key = VShowLogic.buildVShowFileKey(null, null, userId, null, msgId, null, listTag);
		LeaderboardResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key,
                LeaderboardResp.class);

		// The cached list only fills the adapter and is not copied into praiseItems; the first
		// network response then replaces it.
		if (resp != null && resp.getCode() == 1) {
			PraiseGridAdapter adapter = getGridAdapter();
			adapter.setItems(resp.getPraises());
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		// The network request always follows, whether or not a cache hit was found.
		ensureHandler();
		getRequestService().getPraiseList(msgId, getCurrentUserId(), (Integer) null, listTag, true,
				new WeakRefResponseListener(this));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments must not be null; the group number and message id are taken from it with no
		// fallback.
		groupNumber = bundle.getString("group_number");
		msgId = bundle.getString("msg_id");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterObserver();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The grid, listeners and adapter are set up here, before onActivityCreated uses emptyView
		// and the adapter.
		gridView = (PullToRefreshGridView) view.findViewById(R.id.grid);
		gridView.getRefreshableView().setOnItemClickListener(this);
		gridView.setOnRefreshListener(this);
		gridView.setEmptyHeaderLayout(false);
		gridView.setAdapter(getGridAdapter());

		// 注册一个新的ContentObserver
		registerObserver(msgId);

		emptyView = view.findViewById(R.id.empty_view);
		// Stays visible until the cache or a response reports items.
		emptyView.setVisibility(View.VISIBLE);
	}

	/** 点赞人列表数据集适配器 */
	public class PraiseGridAdapter extends BaseAdapter {

		private List<PraiseInfo> items;

		private LayoutInflater inflater;

		public PraiseGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The list is held by reference, so appending to praiseItems shows up after the next
		 * notifyDataSetChanged.
		 */
		public void setItems(List<PraiseInfo> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// With no items getCount is 0, so this null branch is reached only if a caller asks
			// anyway.
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PraiseGridViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.read_member_grid_item, parent, false);
				holder = new PraiseGridViewHolder();
				convertView.setTag(holder);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.userFlag = (ImageView) convertView.findViewById(R.id.user_flag);
				// The flag icon is hidden once, when the row is inflated; reused rows keep it
				// hidden.
				holder.userFlag.setVisibility(View.GONE);
			} else {
				holder = (PraiseGridViewHolder) convertView.getTag();
			}

			PraiseInfo praiseInfo = (PraiseInfo) getItem(position);
			if (praiseInfo != null) {
				holder.name.setText(StringUtils.nullToEmpty(praiseInfo.getName()));
				ImageLoaderUtils.displayAvatar(holder.icon, praiseInfo.getAvatar());
			} else {
				holder.name.setText("");
				// A recycled cell would otherwise keep loading or showing the previous person's
				// avatar.
				ImageLoaderUtils.cancelDisplayTask(holder.icon);
				holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
			}
			return convertView;
		}

		/**
		 * 点赞人Holder
		 */
		public class PraiseGridViewHolder {
			public ImageView icon;
			public TextView name;
			public ImageView userFlag;
		}

	}

}
