/*
 * Shows an evaluation summary for one group as a single list that mixes web-page rows and teacher
 * rows. In onActivityCreated a cached EncourageSummary is read and shown first, then a fresh
 * request is sent and its reply arrives in handleResponse. Both paths flatten the summary into one
 * list in the same order: title, report URL, evaluate items, then teacher items. They hand that
 * list to showList. The inner EvaluationAdapter picks a row type from each item's class, loads
 * each web row's URL through a delayed handler message, and keeps each loaded MGWebView so that
 * onDestroyView can cancel pending loads and destroy the views.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.EvaluateManager;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects group_id, group_number and group_name in its arguments; group_number keys both the cache
 * file and the request, and group_name becomes the subtitle.
 */
@FragmentName("StudentEvaluateResultFragment")
public class StudentEvaluateResultFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView listView;

	/**
	 * Created lazily by getAdapter and shared by the list view, showList and onDestroyView, so all
	 * of them act on the same instance.
	 */
	public EvaluationAdapter adapter;

	/**
	 * Stays null when the layout has no empty_view; showList then skips the visibility toggle.
	 */
	private View emptyView;
	private String groupId;
	private String groupName;
	private String groupNumber;

	/**
	 * Replaces the adapter's rows and shows the empty view only when data is null or empty. For
	 * example, cached data with two teacher rows hides it, and a later successful reply with no
	 * rows shows it again.
	 */
	private void showList(List data) {
		EvaluationAdapter adapter = getAdapter();

		adapter.setData(data);
		adapter.notifyDataSetChanged();

		if (emptyView == null) {
			return;
		}
		emptyView.setVisibility((data == null || data.isEmpty()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The fragment itself is passed as the click listener, so the action button on web rows routes
	 * to this fragment's onClick.
	 */
	private EvaluationAdapter getAdapter() {
		if (adapter == null) {
			adapter = new EvaluationAdapter(getActivity(),this);
		}
		return adapter;
	}

	/**
	 * Row type 0 is any non-teacher item, drawn as a web view with an action button. Row type 1 is
	 * an EvaluateTeacherItem, drawn as a ranked row with avatar, name, extension text and an
	 * optional arrow.
	 */
	public class EvaluationAdapter extends BaseListAdapter2 {
		/**
		 * Runs the delayed loads posted by getItemView. It acts only on what 1 and drops messages
		 * once the fragment is no longer added, so no load starts on a detached screen.
		 */
		private Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (!isAdded()){
					return false;
				}
				if (msg.what == 1){

					WebLoadTask task = (WebLoadTask) msg.obj;
					MGWebView view = task.getWebView();
					// Each view is recorded once, even when a recycled row posts several loads, so
					// releaseWebViews destroys each view only once.
					if (webViews == null) {
						webViews = new ArrayList<>();
					}
					if (!webViews.contains(view)) {
						webViews.add(view);
					}
					view.loadUrl(task.getUrl());
				}
				return false;
			}
		});
		private View.OnClickListener clickListener;
		/**
		 * The web views that have started loading; filled by the handler and emptied by
		 * releaseWebViews.
		 */
		private ArrayList<MGWebView> webViews;
		private Context mContext;

		public EvaluationAdapter(Context context, View.OnClickListener listener) {
			super(context);
			mContext = context;
			clickListener = listener;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type){
				case 0: {
					WebViewHolder holder;
					// Web settings and the click listener are applied only when a row is first
					// inflated; a recycled row keeps them and only receives a new URL and a new
					// item tag.
					if (convertView == null) {
						convertView = getInflater().inflate(R.layout.evaluate_webview, parent, false);
						holder = new WebViewHolder();
						holder.webView = (MGWebView) convertView.findViewById(R.id.webview);
						holder.actionButton = (Button) convertView.findViewById(R.id.evaluate_covert);
						holder.webView.setWebViewClient(new EvaluationWebViewClient());
						WebSettings settings = holder.webView.getSettings();
						settings.setJavaScriptEnabled(true);
						settings.setSupportZoom(true);
						settings.setUseWideViewPort(true);
						settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
						settings.setLoadWithOverviewMode(true);
						settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
						if (clickListener != null) {
							holder.actionButton.setOnClickListener(clickListener);
						}
						convertView.setTag(holder);
					} else {
						holder = (WebViewHolder) convertView.getTag();
					}
					EncourageSummary.EvaluateItem item = (EncourageSummary.EvaluateItem) getItem(position);

					// The URL is loaded through the handler after a short delay
					WebLoadTask task = new WebLoadTask();
					// The task captures this row's web view and URL now, so the load runs against
					// them 200 ms after getItemView has returned.
					task.setWebView(holder.webView);
					task.setUrl(item.getUrl());
					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = task;
					handler.sendMessageDelayed(message,200);
					// The item rides on the button tag for the click handler, and the button is
					// hidden when the item has no action text.
					holder.actionButton.setTag(item);
					if (StringUtils.isEmpty(item.getAction())) {
						holder.actionButton.setVisibility(View.GONE);
					} else {
						holder.actionButton.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 1:{
					SummaryViewHolder holder;
					if (convertView == null) {
						convertView = getInflater().inflate(R.layout.evaluate_summary_item, parent, false);
						holder = new SummaryViewHolder();
						holder.keyView = (TextView) convertView.findViewById(R.id.key);
						holder.valueView = (TextView) convertView.findViewById(R.id.value);
						holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
						holder.numberView = (TextView) convertView.findViewById(R.id.number);
						holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
						convertView.setTag(holder);
					} else {
						holder = (SummaryViewHolder) convertView.getTag();
					}
					EncourageSummary.EvaluateTeacherItem item = (EncourageSummary.EvaluateTeacherItem) getItem(position);
					holder.numberView.setText(StringUtils.nullToEmpty(String.valueOf(item.getRank())));
					holder.keyView.setText(StringUtils.nullToEmpty(item.getName()));
					holder.valueView.setText(StringUtils.nullToEmpty(item.getExtension()));
					ImageLoaderUtils.displayAvatar(holder.iconView,item.getAvatar());
					// The arrow shows only when isClick equals the string form of
					// ToggleFlag.ENABLED, the same test onItemClick uses before opening details.
					if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(item.getIsClick())) {
						holder.arrowView.setVisibility(View.VISIBLE);
					} else {
						holder.arrowView.setVisibility(View.GONE);
					}
					break;
				}
			}
			return convertView;
		}

		/**
		 * Web rows are disabled, so only teacher rows reach onItemClick and its cast to
		 * EvaluateTeacherItem.
		 */
		@Override
		public boolean isEnabled(int position) {
			return 1 == getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			// Matches the two values getItemViewType returns, 0 and 1, so the list reuses each row
			// layout only for rows of the same type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);
			if (object instanceof EncourageSummary.EvaluateTeacherItem) {
				return 1;
			} else {
				return 0;
			}
		}

		public class WebViewHolder {
			MGWebView webView;
			Button actionButton;
		}

		public class SummaryViewHolder {
			TextView keyView;
			TextView valueView;
			ImageView arrowView;
			TextView numberView;
			ImageView iconView;

		}

		/**
		 * On a load error the web view is switched to a blank page, so the failed content does not
		 * stay on screen.
		 */
		private class EvaluationWebViewClient extends MGWebView.MGWebClient {
			public EvaluationWebViewClient() {
			}

			@Override
			public void receivedError(final MGWebView view, int errorCode, final String description, final String failingUrl) {
				super.receivedError(view, errorCode, description, failingUrl);
				view.loadUrl("about:blank");
			}

			@Override
			public void pageFinished(MGWebView view, String url) {
				super.pageFinished(view, url);
			}

			@Override
			public boolean shouldOverride(MGWebView view, String url) {
				view.loadUrl(url);
				return super.shouldOverride(view, url);
			}
		}

		/**
		 * Pending what-1 messages are removed first, so no delayed load runs on a destroyed view.
		 * Each tracked view is then hidden and destroyed, and its cache and history are cleared
		 * only when the feature flag is on. The list is emptied afterwards, so a second call does
		 * nothing.
		 */
		public void releaseWebViews() {
			handler.removeMessages(1);
			if (webViews != null && !webViews.isEmpty()) {
				boolean clearCache = cn.soldalix.groups.FeatureFlags.isClearCacheEnabled();
				for (MGWebView view : webViews) {
					if (clearCache) {
						view.clearCache(true);
						view.clearHistory();
					}
					view.setVisibility(View.GONE);
					view.destroy();
					view.destroyDrawingCache();
				}
				webViews.clear();
			}
		}

		/**
		 * Sent as Message.obj; pairs a web view with the URL it should load when the handler runs.
		 */
		private class WebLoadTask {
			private MGWebView webView;
			private String url;

			public String getUrl() {
				return url;
			}

			public void setWebView(MGWebView view) {
				this.webView = view;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public MGWebView getWebView(){
				return webView;
			}
		}
	}

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pref_sub_list_view, container, false);
	}

	/**
	 * Cached data is shown at once if its code is 1; then progress is shown and a fresh request is
	 * sent. The cache file name is built from the user id, the type string encourage_summary and
	 * the group number, and the reply comes back through a weakly referenced listener to
	 * handleResponse.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String userId = getCurrentUserId();
		String fileName =  EvaluateManager.buildFileName(userId,"encourage_summary",groupNumber,null);
		EncourageSummary response = Utility.readCacheFile(getActivity(),userId
				, fileName, EncourageSummary.class);
		if (response != null && response.getCode() == 1) {
			List<EncourageSummary.EvaluateItem> webData = response.getEvaluateItems();
			List<EncourageSummary.EvaluateTeacherItem> listData = response.getTeacherItems();
			List<Object> data = new ArrayList<>();
			String title = response.getTitle();
			String urL = response.getReportUrl();
			// The title string and the report URL each become the URL of a leading web row, and
			// each is added only when non-empty. With a title, a report URL, two evaluate items
			// and three teacher items, the list holds seven rows: four web rows, then three
			// teacher rows.
			if (!StringUtils.isEmpty(title)) {
				EncourageSummary.EvaluateItem item = new EncourageSummary.EvaluateItem();
				item.setUrl(title);
				data.add(item);
			}
			if (!StringUtils.isEmpty(urL)) {
				EncourageSummary.EvaluateItem item = new EncourageSummary.EvaluateItem();
				item.setUrl(urL);
				data.add(item);
			}
			if (webData != null && !(webData.isEmpty())) {
				data.addAll(webData);
			}
			if (listData != null && !(listData.isEmpty())) {
				data.addAll(listData);
			}
			showList(data);
		}
		showProgress();
		new EvaluateManager(getActivity()).requestEncourageSummary(userId, groupNumber, "encourage_summary",true, new WeakRefResponseListener(this));

	}

	/**
	 * Assumes arguments are set. group_number is later used for the cache, the request and the
	 * detail screen, and group_name is used for the subtitle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		bundle.getString("contact_id");
		bundle.getString("sub_title");
		groupId = bundle.getString("group_id");
		groupNumber = bundle.getString("group_number");
		groupName = bundle.getString("group_name");
	}


	/**
	 * The title comes from popFragment, so a subclass can change it, and the back button routes to
	 * onClick. If the layout has no empty_view, the method returns before styling it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleText(this, popFragment());
		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(getAdapter());
		emptyView = view.findViewById(R.id.empty_view);
		if (emptyView == null) {
			return;
		}
		UIAction.setEmptyIcon(emptyView, R.drawable.ico_evaluation);
		UIAction.setEmptyTextRes(emptyView, R.string.empty_evaluate_title);
	}

	/**
	 * This is the only caller of releaseWebViews, so the web views are torn down together with the
	 * view hierarchy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EvaluationAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.releaseWebViews();
		}
	}

	/**
	 * Clicks on header views are ignored. A detail screen opens only for a teacher row that has a
	 * user id and is marked clickable.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent instanceof ListView) {
			ListView listView = ((ListView) parent);
			int headerCount = listView.getHeaderViewsCount();
			if (position - headerCount < 0) {
				return;
			}
		}
		EncourageSummary.EvaluateTeacherItem item = (EncourageSummary.EvaluateTeacherItem) parent.getItemAtPosition(position);
		if (item != null && item.getUserId()!= null) {
			if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(item.getIsClick())) {
				openResultDetail(groupId, groupNumber,item);
			}
		}
	}

	/**
	 * Builds the detail intent from the item's user id as a string, its name and the fragment's
	 * groupNumber field.
	 */
	protected void openResultDetail(String groupId,String number, EncourageSummary.EvaluateTeacherItem item) {
		startActivity(NormalActivity.createEvaluateDetailIntent(getActivity(),String.valueOf(item.getUserId()),item.getName()
				,groupNumber));
	}

	/**
	 * Ignores replies that arrive after the fragment is detached. For request 4608, a null reply
	 * or a code other than 1 shows the response message and leaves the current list, including any
	 * cached rows, unchanged. Otherwise the rows are flattened in the same order as the cache
	 * path, and other request ids go to the base class.
	 */
	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
		switch (requestId) {
			case 4608:
				EncourageSummary r = (EncourageSummary) response.getData();
				if (r == null || r.getCode() != 1) {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
					return;
				}
				List<EncourageSummary.EvaluateItem> webData = r.getEvaluateItems();
				List<EncourageSummary.EvaluateTeacherItem> listData = r.getTeacherItems();
				List<Object> data = new ArrayList<>();
				String title = r.getTitle();
				String urL = r.getReportUrl();
				if (!StringUtils.isEmpty(title)) {
					EncourageSummary.EvaluateItem item = new EncourageSummary.EvaluateItem();
					item.setUrl(title);
					data.add(item);
				}
				if (!StringUtils.isEmpty(urL)) {
					EncourageSummary.EvaluateItem item = new EncourageSummary.EvaluateItem();
					item.setUrl(urL);
					data.add(item);
				}
				if (webData != null && !(webData.isEmpty())) {
					data.addAll(webData);
				}
				if (listData != null && !(listData.isEmpty())) {
					data.addAll(listData);
				}
				showList(data);
				break;
			default:
				super.handleResponse(response);
				break;
		}
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onClick(View v) {

		int id = v.getId();

		// Only the title's back button is handled here, and it defers to the activity's back
		// handling.
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		}

	}

	/**
	 * Supplies the title text shown in onViewCreated; a subclass can override it to show a
	 * different title.
	 */
	protected String popFragment() {
		return getString(R.string.evaluation_result);
	}
}
