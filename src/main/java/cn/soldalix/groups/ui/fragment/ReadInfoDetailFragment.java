/*
 * Shows a read-course detail as a list: a header with title and web content, then the practice
 * questions. An annotation panel opens on request from the web page. onCreate reads the arguments,
 * and onViewCreated builds the header, web view, JavaScript bridge and panel. onActivityCreated
 * first shows a cached response, then requests a fresh one. handleResponse sends the detail reply
 * to showDetail and the push reply to finish with a result. postilMap is shared state: showDetail
 * fills it and the handler reads it when the page asks for an annotation. The right title button
 * builds a push message for the group and saves it through MessageManager.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.ReadCourseService;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PostilView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;

/**
 * 阅读新信息 详情界面
 * 
 */
@FragmentName("ReadInfoDetailFragment")
public class ReadInfoDetailFragment extends BaseListFragment
		implements PraxisView.ItemActionListener, Selectable {

	private View headerView;
	private TextView titleView;
	private MGWebView webView;
	private PostilView postilView;

	private PraxisAdapter adapter;
	private String categoryId;
	private String groupNumber;
	private String title;

	private boolean homeworkPushSet;
	private boolean fromVc;
	private HashMap<String, MessageDetail> postilMap; // 批注和message的Map

	/**
	 * JS回调的接收器
	 */
	private MGWebView.ActionBridge jsInterface;
	/**
	 * The bridge posts what 1 with a MessageData. A "POSTIL" item whose msg id is in postilMap
	 * binds the panel, and other types are ignored. A POSTIL item with null data or an unknown id
	 * hides the panel.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				MessageData data = (MessageData) msg.obj;
				if (data != null) {
					if (!"POSTIL".equals(data.getType())) {
						return false;
					}

					if (postilMap != null && !postilMap.isEmpty()) {
						MessageDetail messageDetail = postilMap.get(data.getMsgId());
						if (messageDetail != null) {
							postilView.bind(ReadInfoDetailFragment.this, getCurrentUserId(), groupNumber, messageDetail);
							return false;
						}
					}
				}
				postilView.setVisibility(View.GONE);
			}
			return false;
		}
	});

	@Override
	protected int getLayoutResId() {
		return R.layout.read_detial_view;
	}

	@Override
	protected int getTitleResId() {
		return R.string.read_course_detail_title;
	}

	/**
	 * Creates the adapter lazily so onViewCreated, onActivityCreated and showDetail all share one
	 * instance.
	 */
	private PraxisAdapter getOrCreateAdapter() {
		if (adapter == null) {
			adapter = new PraxisAdapter(getActivity(), false, true, false, this, null);
		}
		return adapter;
	}

	@Override
	public boolean onBackPressed() {
		// Back first closes the panel if it is visible and enabled, and consumes the event;
		// otherwise false lets normal back handling run.
		if (postilView != null && postilView.isShown() && postilView.isEnabled()) {
			postilView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void showDetail(ReadCourseResp resp) {
		PraxisAdapter adapter = getOrCreateAdapter();
		PushContent pushContent = resp.getPushContent();
		// With no push content the question list is cleared and the header hidden.
		if(pushContent == null) {
			adapter.setData(null);
			headerView.setVisibility(View.GONE);
		} else {
			adapter.setData(pushContent.getQuestions());
			// A URL takes precedence over inline HTML; with neither, the header stays hidden.
			if( !StringUtils.isEmpty(pushContent.getUrl())) {
				headerView.setVisibility(View.VISIBLE);
				webView.loadUrl(pushContent.getUrl());
			}else if( !StringUtils.isEmpty(pushContent.getContent())) {
			    headerView.setVisibility(View.VISIBLE);
			    Utility.loadHtml(webView, pushContent.getContent(), Constants.PRAXIS_CLASS_PATH);
		    }
		    else{
				headerView.setVisibility(View.GONE);
			}

			if(StringUtils.isEmpty(pushContent.getTitle())){
				titleView.setVisibility(View.GONE);
			}
			else{
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(pushContent.getTitle());
			}
		}

		// Only a response carrying annotations rebuilds the map, and the map is cleared first so
		// entries from an earlier response do not remain.
		if (pushContent != null && pushContent.getPostils() != null && !pushContent.getPostils().isEmpty()) {
			if (postilMap == null) {
				postilMap = new HashMap<>();
			}
			postilMap.clear();

			for (cn.soldalix.groups.logic.transport.data.Message message : pushContent.getPostils()) {
				// An annotation without an id takes its source id as id, so its MessageDetail has
				// a key.
				if (message.getId() == null) {
					if (message.getSourceId() != null) {
						message.setId(Long.valueOf(message.getSourceId()));
					}
				}

				MessageDetail messageDetail = new MessageDetail();
				Utility.fillDraftFromMessage(getActivity(), messageDetail, message);

				String key = messageDetail.getMsgId();
				// If two annotations share a msg id, the first one is kept and later ones are
				// skipped.
				if (postilMap.containsKey(key)) {
					continue;
				}
				postilMap.put(key, messageDetail);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		categoryId = bundle.getString("category_id");
		groupNumber = bundle.getString("group_number");
		title = bundle.getString("title");

		// Without the key the flag keeps its default of false.
		if (bundle.containsKey("is_read_home_work_push_set")) {
			homeworkPushSet = bundle.getBoolean("is_read_home_work_push_set", false);
		}

		fromVc = bundle.getBoolean("from_vc", false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The push button is shown only when neither the push-set flag nor the from_vc flag is
		// set.
		if (!homeworkPushSet && !fromVc) {
			UIAction.setRightTitleButton(view, R.string.practice_push_title, this);
		}

		// The header is inflated against the list for layout params but not attached;
		// addHeaderView attaches it as a non-selectable row.
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.read_detail_heder_view, listView, false);
		this.headerView = headerView.findViewById(R.id.item);
		this.titleView = (TextView) headerView.findViewById(R.id.title);
		this.webView = (MGWebView) headerView.findViewById(R.id.webview);
		Utility.setupWebView(webView,(Context)getActivity());
		// Hidden until showDetail finds a URL or HTML content.
		this.headerView.setVisibility(View.GONE);
		listView.addHeaderView(headerView, this.headerView, false);

		listView.setAdapter(getOrCreateAdapter());

		// What 1 here must match the msg.what check in the handler; the page reaches the bridge as
		// "jsObj".
		jsInterface = new MGWebView.ActionBridge(handler,1);
		webView.addJavascriptInterface(jsInterface, "jsObj");
		postilView = (PostilView) view.findViewById(R.id.postil_view);
		postilView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (webView != null) {
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setAdapter(getOrCreateAdapter());
		String userId = getCurrentUserId();
		String key = ReadCourseService.buildFileKey(userId, "read_course_detail", null, null, categoryId);
		ReadCourseResp resp = Utility.readCacheFile(getActivity(), userId, key, ReadCourseResp.class);
		// A cached reply is shown only with code 1; the network reply then replaces it through
		// showDetail.
		if (resp != null && resp.getCode() == 1) {
			showDetail(resp);
		}

		ensureHandler();
		new ReadCourseService(getActivity().getApplicationContext()).
				loadReadCourseDetail(userId, categoryId, "read_course_detail", true, new WeakRefResponseListener(this));
	}

	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		Object data;
		switch (response.getRequestInfo().getRequestId()) {
			// On failure or empty data a server message is shown and whatever the list already
			// holds stays.
			case 7686:
				data = response.getData();
				if (null != data) {
					ReadCourseResp pushResp = (ReadCourseResp) data;
					if (pushResp.getCode() == 1) {
						showDetail(pushResp);
						return;
					}
				}
				UIAction.showResponseMessage(this, getActivity(), response, 0);
				break;
			case 1026:
				// Ends the loading indicator shown in onClick; on success the fragment finishes
				// with an empty result intent.
				dismissProgress();
				data = response.getData();
				BaseResp resp = (MessageResp) data;
				if (resp != null && resp.getCode() == 1) {
					Intent intent = new Intent();
					setResultAndFinish(intent);
					return;
				}
				UIAction.showResponseMessage(this, getActivity(), response, 0);
				break;
			default:
				super.handleResponse(response);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.title_right_btn) {
			// 将读课文转发到指定的群中
			cn.soldalix.groups.logic.transport.data.Message msg = new cn.soldalix.groups.logic.transport.data.Message();
			Utility.fillSenderInfo(msg);

			Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
			msg.setGroupNumber(groupNumber);
			msg.setType("1069");
			// Each push gets a fresh random ref id and carries the title passed in the arguments.
			msg.setRefId(MessageManager.randomId());
			msg.setTitle(title);
			msg.setAction("push");

			if(!StringUtils.isEmpty(categoryId)){
				cn.soldalix.groups.logic.transport.data.Message msgCategory = new cn.soldalix.groups.logic.transport.data.Message();
				// categoryId must be numeric here, since Long.valueOf throws on anything else; the
				// id goes in the extension as a JSON message holding only the id.
				msgCategory.setId(Long.valueOf(categoryId));
				msg.setExtension(msgCategory.toJsonString());
			}
			msg.setFlag("1");
			showLoadingWithId(R.string.submitting_data, false);
			ensureHandler();
			MessageManager.getInstance(getActivity().getApplicationContext()).saveMessage(msg, getCurrentUserId(),new WeakRefResponseListener(this));
		}else {
			super.onClick(v);
		}
	}

	@Override
	public void onItemDelete(Question question) {
	}

	@Override
	public void onItemClick4(Question question, int position) {
		// Opens the question detail with the question id and list position and sets the
		// uncorrected display flag.
		if (question == null) {
			return;
		}

		String questionId = String.valueOf(question.getId());
		Intent intent = PraxisQuestionDetail.createIntent(getActivity(), questionId, position);
		PraxisQuestionDetail.putDisplayUncorrect(intent, true);
		startActivity(intent);
	}
}
