/*
 * Shows a server-built summary report in a SpreadSheet and sends taps on its rows to other
 * screens. onCreate reads the arguments: title, message type, group, dates and an optional JSON
 * query. onActivityCreated sets up the settings rows and calls loadData, and handleResponse
 * dispatches each reply by request id, binding report tables through bindTableList and
 * bindSummaryData. Once the sheet reports its layout in onLayoutFinished, a history list is
 * requested and placed in a footer that slides with scroll direction and grows when dragged. Row
 * clicks pass through onItemSelected, which picks a handler from the row's forward value and
 * merges table and row params with buildParams. reportData must already hold a report before any
 * row handler runs.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.architecture.approval.ApprovalDefaultHandlerFragment;
import cn.soldalix.architecture.approval.ApprovalItemFragment;
import cn.soldalix.architecture.attendance.TeacherAppealFragment2;
import cn.soldalix.architecture.publishentry.PublishEnterSelectMessageFragment;
import cn.soldalix.architecture.vclib.VcLibSettingFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.AppealRequest;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.QueryParams;
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.SummarySwitchAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.SoftKeyboardResizeHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import app.exam.ExamResultsReportFragment;
import app.homework.HomeWorkAppSettingFragment;
import app.homework.HomeworkSummaryPageFragment;
import app.leave.approve.TeacherLeaveApproveListFragment;
import app.recite.ReciteAppSettingFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("SummaryFragment")
public class SummaryFragment extends BaseFragment implements View.OnClickListener, SpreadSheet.ItemClickCallback
		, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, SpreadSheet.ScrollCallback, SpreadSheet.TableFinishCallback, SummarySwitchAdapter.OnSwitchItemClickListener {
	protected String title;
	protected String messageType;
	protected String gradeName;
	protected boolean hasHistory;
	protected String groupId;
	protected String groupNumber;
	protected String startDate;
	protected String endDate;
	private String timeDesc;
	/**
	 * Raw JSON query from the json_string argument. When it is non-empty, onCreate takes
	 * groupNumber from its groupId key and may take the dates from it. openTable later copies its
	 * groupId, timeType and templetId into the next query.
	 */
	protected String jsonString;
	/**
	 * Computed by checkPushSet from local group-member data. It gates the manager item, the
	 * work-manage checkbox, the principal row, the push-set row and the type 1005 approval action
	 * on the right title button.
	 */
	protected boolean hasPushSet;
	protected String groupType;
	/**
	 * Comes from the summmary_show_push_set argument and defaults to true. openDetail passes false
	 * for the types listed in shouldHidePushSet.
	 */
	protected boolean showPushSet;
	/**
	 * Set by openMessageDetail just before syncData, so the message reply can open the fetched
	 * message. The right title button also passes it for types 1212 and 1058.
	 */
	protected String msgId;

	protected SpreadSheet spreadSheet;
	protected ProgressBar progressBar;
	protected LinearLayout emptyView;
	protected LinearLayout principalLayout;
	private LinearLayout workManageItem;
	private String workManageId;
	private CheckBox workOnCheckBox;
	protected LinearLayout managerItemView;
	private TextView keyText;
	private View settingRootView;
	private View titleBar;

	protected View footerView;
	private RelativeLayout.LayoutParams footerLayoutParams;
	/**
	 * Pixel height from summary_report_margin_bottom. onTouch and FooterTouchListener compare the
	 * footer's current height against it, or against twice it, to tell the normal state from the
	 * enlarged one.
	 */
	private int footerHeight;
	protected LinearLayout footerContainer;
	/**
	 * True from onAnimationStart to onAnimationEnd of either slide animation. hideFooter and
	 * showFooter check it so a second slide cannot start while one is still running.
	 */
	private boolean isAnimating = false;
	private TranslateAnimation showAnimation;
	private TranslateAnimation hideAnimation;

	protected SummaryLogic groupService;
	/**
	 * Set by popFragment when a report comes back empty and the history list is used instead.
	 * bindHistoryList then shows the footer even for a short table, and showFooterView sizes it
	 * through setupFooterLayout. onDestroyView clears it.
	 */
	protected boolean pendingLoad;
	protected TextView dateText;
	/**
	 * True when the laid-out sheet is shorter than spread_sheet_default_height. In that case the
	 * footer is appended inside the sheet rather than pinned to the bottom of the root view.
	 */
	protected boolean isShortTable;
	/**
	 * Guards onLayoutFinished so that the footer placement and the history request happen only on
	 * the first layout callback.
	 */
	private boolean layoutDone;
	private FooterTouchListener footerTouchListener;
	private Resources resources;
	/**
	 * Last successful report reply. Row handlers read its table-level params as the base that each
	 * row's own params are merged onto.
	 */
	protected ReportResp reportData;
	protected MessageManager dataService;
	protected View switchRootView;
	private RecyclerView switchList;
	protected SummarySwitchAdapter switchAdapter;
	private View pushSetView;
	private GroupManager metaDataLogic;
	/**
	 * Cached content Uri for this group's messages, built on first use by openMessageDetail.
	 */
	private Uri messageUri;

	private boolean isSubReport = false;
	private boolean hasSetting = false;

	/**
	 * Once true, the right title button opens the approval record instead of showing the approve
	 * popup.
	 */
	private boolean hasApproved;
	private OptionPicker approvePopup;
	private String reportId;
	private OptionPicker agreePopup;
	/**
	 * Row handed to openAppeal. The appeal screen's result callback writes its new params back
	 * into this row.
	 */
	private ReportResp.TableData.TableRow2 pendingItem;

	/**
	 * The popup is built once and then reused. Options 1 and 2 submit an approval whose
	 * approveResult is the option id, wrapped in the record field of an outer ApproveRecord.
	 * Option 3 opens the approval-record screen. The submit reply comes back through
	 * handleResponse by way of the weak listener.
	 */
	private void showApprovePopup() {
		if (approvePopup == null) {
			approvePopup = new OptionPicker(getActivity());
			approvePopup.addItem(1, R.string.evaluation_approve_pass);
			approvePopup.addItem(2, R.string.evaluation_approve_no);
			approvePopup.addItem(3, R.string.evaluation_approve_record);
			approvePopup.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
				@Override
				public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
					int option = item.getId();
					if (option == 1 || option == 2) {
						ReportResp.ApproveRecord approveRecord = new ReportResp.ApproveRecord();
						approveRecord.reportId = reportId;
						approveRecord.approveResult = option;

						ReportResp.ApproveRecord resp = new ReportResp.ApproveRecord();
						resp.record = approveRecord;
						KeyboardUtils.hideKeyboard(getView());
						showLoadingWithId(R.string.submitting_data, false);
						getSummaryLogic().submitApproval(groupNumber, resp, new WeakRefResponseListener(SummaryFragment.this));
					} else if (option == 3) {
						startActivity(NormalActivity.newApproveRecordIntent(getActivity(), reportId));
					}
				}
			});
		}
		approvePopup.show();
	}

	/**
	 * Installed on the sheet by onTouch after the footer has been enlarged. While the footer is
	 * attached (tag true), the next touch on the sheet whose footer height differs from
	 * footerHeight restores footerHeight, removes this listener and consumes that one event.
	 */
	class FooterTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches can still arrive after the fragment is detached, and footerView and
			// spreadSheet must not be touched then.
			if (!isAdded() || getView() == null) {
				return false;
			}
			Boolean canShow = (Boolean) footerView.getTag(R.id.tag);
			if (canShow != null && canShow) {
				ViewGroup.LayoutParams layoutParams = footerView.getLayoutParams();
				if (layoutParams.height != footerHeight) {
					layoutParams.height = footerHeight;
					footerView.setLayoutParams(layoutParams);
					spreadSheet.setOntouchListener(null);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Works only when the footer is visible, marked attached by showFooterView and not already
	 * sliding. It does nothing until setupFooterAnimations has built hideAnimation. GONE is set in
	 * the animation's end callback, so the footer stays drawn while it slides out.
	 */
	private void hideFooter() {
		if (!isAdded() || getView() == null) {
			return;
		}
		Boolean canShow = (Boolean) footerView.getTag(R.id.tag);
		if (footerView.getVisibility() == View.VISIBLE && canShow != null && canShow) {
			if (hideAnimation != null && !isAnimating) {
				footerView.startAnimation(hideAnimation);
			}
		}
	}

	/**
	 * Mirror of hideFooter. It starts only from GONE, and VISIBLE is set when showAnimation ends.
	 */
	private void showFooter() {
		if (!isAdded() || getView() == null) {
			return;
		}
		Boolean canShow = (Boolean) footerView.getTag(R.id.tag);
		if (footerView.getVisibility() == View.GONE && canShow != null && canShow) {
			if (showAnimation != null && !isAnimating) {
				footerView.startAnimation(showAnimation);
			}
		}
	}

	private void setupFooterAnimations() {
		//等待视图绘制完毕后再根据footerView的高度创建动画
		footerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing itself means both animations are built only once, from the first
				// measured height. Later layout passes do not rebuild them.
				footerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Slides from its place down by its own height. Example: a 120 px footer moves
				// from 0 to 120 px over 300 ms and is then set GONE.
				hideAnimation = new TranslateAnimation(0, 0, 0, footerView.getHeight());
				hideAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isAnimating = false;
						if (footerView != null) {
							footerView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				hideAnimation.setDuration(300);

				// Reverse of the hide animation. Example: a 120 px footer starts 120 px low and
				// slides to 0, then is set VISIBLE.
				showAnimation = new TranslateAnimation(0, 0, footerView.getHeight(), 0);
				showAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isAnimating = false;
						if (footerView != null) {
							footerView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				showAnimation.setDuration(300);
			}
		});
	}

	/**
	 * Also called by showFooterView for a pinned footer. Touches on the footer and on its inner
	 * container go to onTouch, which enlarges it. For a top-level report with no start or end
	 * date, a blank view of footerHeight becomes the sheet's footer. This reserves space at the
	 * end of the sheet equal to the pinned footer.
	 */
	private void setupFooter() {
		footerHeight = getResources().getDimensionPixelSize(R.dimen.summary_report_margin_bottom);
		footerView.setFocusableInTouchMode(true);
		footerView.setClickable(true);
		footerView.setFocusable(true);
		footerView.setOnTouchListener(this);
		footerView.findViewById(R.id.footer_container).setOnTouchListener(this);
		if (!isSubReport && (StringUtils.isEmpty(this.startDate) && StringUtils.isEmpty(this.endDate))) {
			View helper = new View(getActivity());
			helper.setClickable(false);
			helper.setFocusable(false);
			helper.setMinimumHeight(footerHeight);
			spreadSheet.setFooterView(helper);
		}
	}

	/**
	 * 是否显示应用设置按钮
	 */
	protected boolean hasAppSetting() {
		// True only for type 1073 in group type 5. When it is true, onViewCreated shows the
		// app_setting row and wires it to onClick.
		if ("1073".equals(messageType)) {
			return "5".equals(groupType);
		}
		return false;
	}

	/**
	 * For these types, a failed or empty report makes popFragment request the history list instead
	 * of showing the empty view. All five types in isSubReportType are among them.
	 */
	protected boolean isEmptyFallbackType() {
		return "1181".equals(messageType)
				|| "1152".equals(messageType)
				|| "1196".equals(messageType)
				|| "1005".equals(messageType)
				|| "1093".equals(messageType)
				|| "1192".equals(messageType)
				|| "1186".equals(messageType)
				|| "1002".equals(messageType)
				|| "1123".equals(messageType)
				|| "1049".equals(messageType)
				|| "1212".equals(messageType)
				|| "1058".equals(messageType)
				|| "1040".equals(messageType)
				|| "1142".equals(messageType)
				|| "1003".equals(messageType)
				|| "1046".equals(messageType)
				|| "1001".equals(messageType)
				|| "1109".equals(messageType)
				|| "10000".equals(messageType)
				|| "1050".equals(messageType)
				;
	}

	/**
	 * A sub-report is loaded from the JSON query it was opened with. Otherwise the report is
	 * requested by current user, type and group. Either reply is handled in handleResponse.
	 */
	protected void loadData() {
		if (isSubReport) {
			requestHistory(jsonString);
		} else {
			requestSummaryReport(getCurrentUserId(), messageType, groupNumber, true);
		}
	}

	/**
	 * Only shows the item when hasPushSet is set and the view exists; onViewCreated binds it only
	 * when hasHistory is false. The currentWorkOn value does not change what is shown.
	 */
	protected void showManagerItem(int currentWorkOn) {
		if (hasPushSet && managerItemView != null) {
			managerItemView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when an empty report falls back to the history list. The footer heading is set, the
	 * empty view is hidden, and the footer height is the footer's measured height minus the
	 * setting bar, title bar, status bar, heading and one margin. Example: 1800 − 100 − 150 − 60 −
	 * 50 − 20 = 1420 px. If either bar view is missing, the fixed bottom-margin height is used.
	 */
	protected void setupFooterLayout() {
		TextView tv = (TextView) footerView.findViewById(R.id.tv_more_message);
		tv.setText(getTitleResId());
		if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.GONE);
		}
		int height;
		if (settingRootView != null && titleBar != null) {
			footerView.measure(0, 0);
			height = footerView.getMeasuredHeight() - settingRootView.getHeight()
					- titleBar.getHeight() - SoftKeyboardResizeHelper.getStatusBarHeight(getActivity()) - tv.getHeight()
					- getResources().getDimensionPixelSize(R.dimen.chat_bubble_left_margin_left);

		} else {
			height = getResources().getDimensionPixelSize(R.dimen.summary_report_margin_bottom);
		}
		footerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		// Pins the footer to the bottom of the root and below the setting row, so it fills the
		// space between them.
		footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerLayoutParams.addRule(RelativeLayout.BELOW, R.id.setting_root_view);
		footerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.summary_work_order, container, false);
	}

	/**
	 * Copies the table-level params and then the row's own params into a fresh object, so row keys
	 * replace table keys of the same name. It drops "excels" and round-trips through QueryParams
	 * with Gson, which discards keys that QueryParams does not map. It then removes parentId and
	 * userId when they are 0. Example: table {userId:5} and row {userId:0} merge to userId 0,
	 * which is removed.
	 */
	protected JsonObject buildParams(ReportResp.TableData.TableRow2 row, JsonObject params) {
		JsonObject d = new JsonObject();
		if (params != null) {
			Set<Map.Entry<String, JsonElement>> entrySet = params.entrySet();
			if (entrySet != null) {
				for (Map.Entry<String, JsonElement> e : entrySet) {
					d.add(e.getKey(), e.getValue());
				}
			}
		}

		if (row != null && row.getParams() != null) {
			Set<Map.Entry<String, JsonElement>> entrySet1 = row.getParams().entrySet();
			if (entrySet1 != null) {
				for (Map.Entry<String, JsonElement> e : entrySet1) {
					d.add(e.getKey(), e.getValue());
				}
			}
		}
		if (d.has("excels")) {
			d.remove("excels");
		}
		QueryParams qPrams = GsonUtil.getGson().fromJson(d.toString(), QueryParams.class);
		String js = GsonUtil.getGson().toJson(qPrams);
		JsonElement element = new JsonParser().parse(js);
		// If the serialized QueryParams is not a JSON object, callers get an empty object rather
		// than null.
		if (element.isJsonObject()) {
			JsonObject param = element.getAsJsonObject();
			if (param.has("parentId")) {
				long parentId = param.get("parentId").getAsLong();
				if (parentId == 0) {
					param.remove("parentId");
				}
			}
			if (param.has("userId")) {
				long userId = param.get("userId").getAsLong();
				if (userId == 0) {
					param.remove("userId");
				}
			}
			return param;
		} else {
			return new JsonObject();
		}
	}

	@Override
	public void onItemSelected(int position, Object item) {
		ReportResp.TableData.TableRow2 row = (ReportResp.TableData.TableRow2) item;
		if (row == null || reportData == null) {
			return;
		}
		String type = row.getForward();
		String customAction = row.customAction;
		if ("list".equals(type)) {
			openMessageList(row);
		} else if ("detail".equals(type)) {
			openMessageDetail(row);
		} else if ("url".equals(type)) {
			openUrl(row);
		} else if ("custom".equals(type)) {
			if ("assess_report".equals(customAction)) {
				openAssessReport(row);
			} else if ("wipedList".equals(customAction)) {
				openExpenditure(row);
			} else if ("url".equals(customAction)) {
				openUrl(row);
			} else if ("workAttendanceAppeal".equals(customAction)) {
				openAppeal(row);
			} else if ("workAttendanceApprove".equals(customAction)) {
				showAppealApprovePopup(row);
			}
		} else if ("tab".equals(type)) {
			openTabPage(row);
		} else if ("photo".equals(type)) {
			openPhoto(row);
		} else {
			//table类型及其他类型点击后以表的形式打开
			openTable(row);
		}
	}

	@Override
	public void onItemClick6(View view, int position, List<ReportQuery> query) {

	}

	/**
	 * Called for history footer items. It starts with a SummaryInnerFragment detail intent for the
	 * item's dates, and some branches replace it. Because the message-type checks come first, a
	 * 1196, 1058 or 1005 item never reaches the "history" or "tab" forward branches. Type 1058,
	 * type 1005 in group type 2, and "tab" forwards start their own screen and return. Type 1046
	 * with no matching forward opens nothing.
	 */
	protected void openDetail(TableResp.TableData.TableItem tableItem,
							  String title, String groupType, String gradeName, String messageType, String groupNumber, boolean hasHistory) {
		TableResp.TableData.TableItem.TableItemParams params = tableItem.getParams();
		if (params == null) {
			return;
		}
		Intent intent = NormalActivity.newSummaryDetailIntent(getActivity(), title, groupType, gradeName,
				messageType, groupNumber, params.getStartDate(), params.getEndDate(), hasHistory, SummaryInnerFragment.class);
		// Builds the same intent as the default and only adds the item's msgId.
		if ("1196".equals(messageType)) {
			intent = NormalActivity.newSummaryDetailIntent(getActivity(), title, groupType, gradeName,
					messageType, groupNumber, params.getStartDate(), params.getEndDate(), hasHistory, SummaryInnerFragment.class);
			intent.putExtra("msg_id", params.getMsgId());
		} else if ("1058".equals(messageType)) {
			intent = NormalActivity.newCustomSummaryIntent(getActivity(), title, gradeName,
					messageType, groupNumber, params.getStartDate(), params.getEndDate(), hasHistory);
			startActivity(intent);
			return;
		} else if ("1005".equals(messageType)) {
			if ("2".equals(this.groupType)) {
				intent = NormalActivity.newApproveSummaryIntent(getActivity(), params.getStartDate(), gradeName, messageType, this.groupNumber, groupType,
						hasHistory, params.timeType, params.getStartDate(), params.getEndDate(), UserInfo.getInstance().getUserName(), null);
				startActivity(intent);
				return;
			}
			// Type 1005 outside group type 2 opens a web page whose URL carries the group number,
			// type and item params.
			String url = H5PageUrls.getInstance().appendParams(this.groupNumber, messageType, params);
			intent = ViewWebPage.newIntent(getActivity(), "", url);
		} else if ("history".equals(StringUtils.nullToEmpty(tableItem.getForward()))) {
			intent = NormalActivity.newHistoryIntent(getActivity(), StringUtils.nullToEmpty(tableItem.getName()), groupType, gradeName, messageType, groupNumber, params.getStartDate(), params.getEndDate());
			intent.putExtra("has_history", hasHistory);
		} else if ("tab".equals(StringUtils.nullToEmpty(tableItem.getForward()))) {
			// Non-empty item params are copied into a synthetic row so that the tab screen goes
			// through the same type-based routing as a tapped "tab" row.
			JsonObject ob = new JsonObject();
			if (!StringUtils.isEmpty(params.getStartDate())) {
				ob.addProperty("startDate", params.getStartDate());
			}
			if (!StringUtils.isEmpty(params.getEndDate())) {
				ob.addProperty("endDate", params.getEndDate());
			}
			if (!StringUtils.isEmpty(params.getGroupId())) {
				ob.addProperty("groupId", params.getGroupId());
			}
			if (!StringUtils.isEmpty(params.getMsgId())) {
				ob.addProperty("msgId", params.getMsgId());
			}
			if (!StringUtils.isEmpty(params.getId())) {
				ob.addProperty("id", params.getId());
			}
			ReportResp.TableData.TableRow2 row = new ReportResp.TableData.TableRow2();
			row.setParams(ob);
			openTabPage(row);
			return;
		} else if ("1049".equals(messageType) || "1109".equals(messageType)) {
			// Types 1049 and 1109 keep the default intent and pass the item's timeType under
			// is_edit_class.
			intent.putExtra("is_edit_class", params.timeType);
		} else {
			if (isSpecialWebType()) {
				String url = H5PageUrls.getInstance().appendParams(this.groupNumber, messageType, params);
				intent = ViewWebPage.newIntent(getActivity(), "", url);
			} else {
				if ("1046".equals(messageType)) {
					return;
				}
			}
		}
		// These extras are added to whichever intent the branches above produced.
		if (shouldHidePushSet(messageType)) {
			intent.putExtra("summmary_show_push_set", false);
		}
		if (isSubReportType()) {
			intent.putExtra("is_sub_report", true);
		}
		startActivity(intent);
	}

	/**
	 * 绑定数据
	 */
	protected void bindSummaryData(ReportResp.TableData tableData) {
		// An empty or missing table shows the empty view. popFragment may then request the history
		// list in its place.
		if (tableData == null || tableData.getDatas() == null || tableData.getDatas().isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			popFragment();
			return;
		}
		emptyView.setVisibility(View.GONE);
		if (!StringUtils.isEmpty(tableData.getTitle())) {
			// The date label uses timeDesc when it is non-empty and otherwise the table title, but
			// only when the table has a title. Example: timeDesc "x" and title "y" show "x"; empty
			// timeDesc shows "y".
			dateText.setText(!StringUtils.isNotEmpty(timeDesc) ? StringUtils.nullToEmpty(tableData.getTitle()) : StringUtils.nullToEmpty(timeDesc));
		}
		spreadSheet.setTitleView(dateText);
		List<ReportResp.TableData.TableRow2> list = tableData.getDatas();
		// Headers come from the table's columns, and each row supplies its cells through
		// getColumns in setupSpreadSheet.
		List<String> title = tableData.getColumns();
		GridData gr = new GridData();
		gr.setHeaders(title);
		gr.setRows(list);
		setupSpreadSheet(gr);
		spreadSheet.setOnItemClickListener(this);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * timeDesc is passed on so the nested report can show the same date label. group_type is added
	 * only for type 1005.
	 */
	protected void openSummaryReport(String title, String gradeName, String messageType, String groupNumber, String json, boolean hasHistory) {
		Intent intent = NormalActivity.newSummaryReportIntent(getActivity(), title, gradeName, messageType, groupNumber, json, hasHistory);
		if ("1005".equals(messageType)) {
			intent.putExtra("group_type", groupType);
		}
		intent.putExtra("time_desc", timeDesc);
		startActivity(intent);
	}

	public void requestSummaryReport(String userId, String messageType, String groupNumber, boolean isShow) {
		// The reply is handled by request id 10496 in handleResponse.
		getSummaryLogic().loadSummaryReport(userId, messageType, groupNumber, isShow, new WeakRefResponseListener(this));
	}

	@Override
	public void onScrollDirectionChanged(boolean toUp) {
		if (!toUp) {
			hideFooter();
		} else {
			showFooter();
		}
	}

	/**
	 * Search type 7 is used. Type 1186 forces group type "2" in the options. Only 1181 and 1186
	 * produce an intent; any other type opens nothing.
	 */
	private void openEssayDetail(ReportResp.TableData.TableRow2 row, String msgId, String type) {
		SearchOptions searchParams = new SearchOptions(groupId, groupNumber, "1186".equals(type) ? "2" : groupType, gradeName);
		searchParams.setMsgId(msgId);
		searchParams.setSearchType(7);
		searchParams.setMessageType(type);
		searchParams.setGradeName(StringUtils.nullToEmpty(gradeName));
		Intent intent = null;
		if ("1181".equals(type)) {
			searchParams.setTitle(getString(R.string.default_model_essay_detial_tittle));
			intent = NormalActivity.newModelEssayDetailIntent(getActivity(), searchParams);
		} else if ("1186".equals(type)) {
			searchParams.setTitle(getString(R.string.recitation_detial_title));
			intent = NormalActivity.newRecitationDetailIntent(getActivity(), searchParams);
			intent.putExtra("remark", true);
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Acts only for message type 123703. It passes the row's params as JSON plus the status
	 * argument and uses request code 45082. A non-empty "json" extra in the result replaces the
	 * row's params, so later clicks on that row use the updated values.
	 */
	private void openAppeal(ReportResp.TableData.TableRow2 row) {
		pendingItem = row;
		if ("123703".equals(messageType)) {
			Bundle extra = getArguments();
			String status = extra.getString("status");
			Intent intent = TeacherAppealFragment2.newIntent(getActivity(), row.getParams().toString());
			intent.putExtra("status", status);
			startActivityWithCallback(intent, 45082, new ResultCallback() {
				@Override
				public void onResult(int requestCode, int resultCode, Intent data) {
					String json = data.getStringExtra("json");
					if (StringUtils.isNotEmpty(json)) {
						JsonObject jsonObject = JsonUtil.parseJson(json).getAsJsonObject();
						pendingItem.setParams(jsonObject);
					}
				}
			});
		}
	}

	/**
	 * The picker is created once, but its listener is replaced on every call so that it captures
	 * the row just tapped. Option ids 1 and 2 are sent as the status string together with the
	 * row's "id" param.
	 */
	private void showAppealApprovePopup(ReportResp.TableData.TableRow2 row) {
		if (agreePopup == null) {
			agreePopup = OptionPicker.create(getActivity());
			agreePopup.addItem(1, R.string.agree);
			agreePopup.addItem(2, R.string.approval_disagree);
		}
		agreePopup.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
				JsonObject jsonObject = row.getParams();
				JsonElement elementId = jsonObject.get("id");
				String id = elementId.getAsString();
				AppealRequest appealRequest = new AppealRequest();
				int option = item.getId();
				appealRequest.status = String.valueOf(option);
				appealRequest.id = id;
				KeyboardUtils.hideKeyboard(getView());
				showProgress(R.string.please_wait);
				AttendanceLogic logic = new AttendanceLogic(getAppContext());
				logic.auditWorkAttendanceAppeal(appealRequest, getWeakListener());
			}
		});
		agreePopup.show();
	}

	/**
	 * Reads the optional extensionType and extension params. When gradeName is null, it is filled
	 * from the first cell of the report's first row, and the field keeps that value. extensionType
	 * "2" opens the assess report. Any other value opens a type 1005 history search and expects
	 * the params to contain userId and timeType.
	 */
	private void openAssessReport(ReportResp.TableData.TableRow2 row) {
		JsonObject params = row.getParams();
		if (params == null) {
			return;
		}
		String extensionType = null;
		if (JsonUtil.hasKey(params, "extensionType")) {
			extensionType = JsonUtil.getElement(params, "extensionType").getAsString();
		}

		String extension = null;
		if (JsonUtil.hasKey(params, "extension")) {
			extension = JsonUtil.getElement(params, "extension").getAsString();
		}

		if (gradeName == null) {
			ReportResp.TableData tableData = reportData.getTable();
			if (tableData == null) {
				return;
			}

			List<ReportResp.TableData.TableRow2> row2 = tableData.getDatas();
			if (row2 == null || row2.isEmpty()) {
				return;
			}
			ReportResp.TableData.TableRow2 row3 = row2.get(0);
			// Assigns the field itself, so later row clicks and intents see this grade name too.
			gradeName = row3.getColumns().get(0);
		}
		if ("2".equals(extensionType)) {
			String timeType = null;
			if (JsonUtil.hasKey(params, "queryType")) {
				timeType = params.get("queryType").getAsString();
			}
			Intent intent = NormalActivity.newAssessReportIntent(getActivity(), startDate, gradeName, messageType, groupNumber, groupType, hasHistory, null, startDate, endDate, extension, timeType);
			if (JsonUtil.hasKey(params, "userId")) {
				intent.putExtra("userId", JsonUtil.getElement(params, "userId").getAsString());
			}
			if (JsonUtil.hasKey(params, "timeType")) {
				intent.putExtra("timeType", JsonUtil.getElement(params, "timeType").getAsString());
			}
			intent.putExtra("has_history", true);
			startActivity(intent);
		} else {
			SearchOptions search = new SearchOptions(groupId, groupNumber, groupType, gradeName);
			search.setSearchType(2);
			search.setQueryKey("history");
			search.setMessageType("1005");
			search.setExtra(extension);
			search.setMsgId(params.get("userId").getAsString());
			search.setStartTime(startDate);
			search.setEndTime(endDate);
			search.setGroupType(groupType);
			search.setTimeType(params.get("timeType").getAsString());
			Intent intent2 = NormalActivity.newHistoryMessageIntent(getActivity(), search);
			startActivity(intent2);
		}
	}

	/**
	 * Needs a msgId. Except for types 1181 and 1186 it also needs a groupId. A message already
	 * stored locally opens at once. Otherwise groupId and msgId are saved to the fields and
	 * fetched with syncData, and the reply in handleResponse opens it.
	 */
	private void openMessageDetail(ReportResp.TableData.TableRow2 row) {
		if (row == null) {
			return;
		}
		// reportData must be loaded before any row click reaches this point.
		JsonObject rowParams = buildParams(row, this.reportData.getTable() == null ? null : this.reportData.getTable().getParams());
		JsonElement msgIdElement = rowParams.get("msgId");
		if (msgIdElement == null) {
			return;
		}
		if (!"1181".equals(messageType) && !"1186".equals(messageType)) {
			JsonElement groupIdElement = rowParams.get("groupId");
			if (groupIdElement == null) {
				return;
			}
			rowParams.remove("appName");
			if (messageUri == null) {
				messageUri = MessageManager.getGroupMessageUri(groupNumber);
			}
			boolean exists = ContentQueries.MessageRecord.exists(getActivity(), messageUri, msgIdElement.getAsString(), getCurrentUserId());
			String rowGroupId = groupIdElement.getAsString();
			if (exists) {
				openMessage(rowGroupId, msgIdElement.getAsString());
			} else {
				// Overwrites the fragment's groupId, so later row clicks and title actions use the
				// row's group.
				groupId = rowGroupId;
				msgId = msgIdElement.getAsString();
				KeyboardUtils.hideKeyboard(getView());
				syncData(msgId);
			}
			return;
		}
		openEssayDetail(row, msgIdElement.getAsString(), messageType);
	}

	/**
	 * mType is the row's own "type" param, while this.messageType is the screen's type. groupName
	 * is taken from the row only when the row also has a groupId.
	 */
	private void openMessageList(ReportResp.TableData.TableRow2 row) {
		JsonObject rowParams = buildParams(row, this.reportData.getTable() == null ? null : this.reportData.getTable().getParams());
		String groupName = this.gradeName;
		String groupId = null;
		if (rowParams.has("groupId")) {
			groupId = rowParams.get("groupId").getAsString();
			if (rowParams.has("groupName")) {
				groupName = rowParams.get("groupName").getAsString();
			}
		}
		String mType = null;
		if (rowParams.has("type")) {
			mType = rowParams.get("type").getAsString();
			// A row type of 1143 is sent on as 114301 in the query params.
			if ("1143".equals(mType)) {
				rowParams.addProperty("type", "114301");
			}
		}
		String msgId = null;
		if (rowParams.has("msgId")) {
			msgId = rowParams.get("msgId").getAsString();
		}
		if (groupId == null) {
			groupId = this.groupId;
		}
		rowParams.remove("appName");

		// A 1002 row in group type 5 is searched as group type "2".
		SearchOptions baseParams = new SearchOptions(groupId, groupNumber, "1002".equals(mType) && "5".equals(groupType) ? "2" : groupType, gradeName);
		baseParams.setSearchType(16);
		// For 1192 rows, and for 1002 rows outside group type 23, only non-empty categoryId,
		// userId, startDate and endDate are copied as filters. Other rows, apart from 1212, pass
		// the whole merged params.
		if ("1192".equals(mType) || ("1002".equals(mType) && !"23".equals(groupType))) {
			if (rowParams != null && rowParams.has("categoryId")) {
				String categoryId = rowParams.get("categoryId").getAsString();
				if (!StringUtils.isEmpty(categoryId)) {
					baseParams.setCategoryId(categoryId);
				}

			}
			if (rowParams != null && rowParams.has("userId")) {
				String userId = rowParams.get("userId").getAsString();
				if (!StringUtils.isEmpty(userId)) {
					baseParams.setUserId(userId);
				}

			}
			if (rowParams != null && rowParams.has("startDate")) {
				String startDate = rowParams.get("startDate").getAsString();
				if (!StringUtils.isEmpty(startDate)) {
					baseParams.setFilterStartDate(startDate);
				}

			}
			if (rowParams != null && rowParams.has("endDate")) {
				String endDate = rowParams.get("endDate").getAsString();
				if (!StringUtils.isEmpty(endDate)) {
					baseParams.setFilterEndDate(endDate);
				}

			}
		} else if ("1212".equals(mType)) {
			baseParams.setSearchType(2);
			baseParams.setMessageType("121201");
			baseParams.setQueryKey("type");
			baseParams.setMsgId(msgId);

			baseParams.setTitle(title);
			Intent intent3 = NormalActivity.newScoreListIntent(getActivity(), baseParams);
			startActivity(intent3);
			return;

		} else {
			baseParams.setParams(rowParams);
		}
		baseParams.setTitle(title);
		baseParams.setGroupName(groupName);
		baseParams.setMessageType(this.messageType);
		if ("1170".equals(this.messageType)) {
			// msgJson is read from the row's raw params, not from the merged params built above.
			JsonElement msgJson = row.getParams().get("msgJson");
			if (msgJson != null) {
				baseParams.setMsgJson(msgJson.getAsString());
			}
		}
		Intent intent = null;
		// 1203 and 1306 rows open a report detail tagged with the row type. 1234 rows search
		// messages related to the row's msgId. All other rows get a type code from Utility and a
		// plain options search.
		if ("1203".equals(mType) || "1306".equals(mType)) {
			intent = NormalActivity.newReportDetailIntent(getActivity(), baseParams);
			intent.putExtra("from_where", mType);
		} else if ("1234".equals(mType)) {
			baseParams.setRelatedMsgId(msgId);
			baseParams.setMessageType(this.messageType);
			baseParams.setTitle(StringUtils.nullToEmpty(title));
			intent = SearchMessage.createIntentWithOptions(getActivity(), baseParams);
		} else {
			Utility.setTypeCode(baseParams, this.messageType);
			intent = SearchMessage.createOptionsIntent(getActivity(), baseParams);
			intent.putExtra("from_where", "SummaryFragment");
		}
		startActivity(intent);
	}

	/**
	 * Returns the key's value as a string. It returns null for empty input, JSON that is not an
	 * object, or a missing key. The entry loop finds the same value object.get(key) would.
	 */
	private String getJsonValue(String json, String key) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		JsonElement jsonElement = new JsonParser().parse(json);
		if (jsonElement.isJsonObject()) {
			JsonObject object = jsonElement.getAsJsonObject();
			if (object.has(key)) {
				Set<Map.Entry<String, JsonElement>> entrys = object.entrySet();
				Iterator<Map.Entry<String, JsonElement>> iterator = entrys.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, JsonElement> next = iterator.next();
					if (key.equals(next.getKey())) {
						return next.getValue().getAsString();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collects the optional keys, and the group id falls back to groupNumber. Only screen types
	 * 1002/1003, 1186 and 1123 open a page, and any other type does nothing. parentId is passed
	 * only for 1123, and the other extras only when they are non-empty.
	 */
	private void openTabPage(ReportResp.TableData.TableRow2 row) {
		JsonObject param = row.getParams();
		if (param != null) {
			Intent intent = null;
			String startDate = null;
			if (param.has("startDate")) {
				startDate = param.get("startDate").getAsString();
			}
			String endDate = null;
			if (param.has("endDate")) {
				endDate = param.get("endDate").getAsString();
			}
			String groupId = null;
			if (param.has("groupId")) {
				groupId = param.get("groupId").getAsString();
			}
			String msgId = null;
			if (param.has("msgId")) {
				msgId = param.get("msgId").getAsString();
			}
			String userId = null;
			if (param.has("userId")) {
				userId = param.get("userId").getAsString();
			}
			String id = null;
			if (param.has("id")) {
				id = param.get("id").getAsString();
			}
			String level = null;
			if (param.has("level")) {
				level = param.get("level").getAsString();
			}
			if (StringUtils.isEmpty(groupId)) {
				groupId = this.groupNumber;
			}
			String parentId = null;
			if (param.has("parentId")) {
				parentId = param.get("parentId").getAsString();
			}

			if ("1002".equals(this.messageType) || "1003".equals(this.messageType)) {
				intent = NormalActivity.newTabPageIntent(getActivity(), groupId, StringUtils.nullToEmpty(startDate), StringUtils.nullToEmpty(endDate),
						this.messageType, "", "", HomeworkSummaryPageFragment.class);
			} else if ("1186".equals(this.messageType)) {
				intent = NormalActivity.newTabPageIntent(getActivity(), groupId, StringUtils.nullToEmpty(startDate), StringUtils.nullToEmpty(endDate),
						this.messageType, "", "", EvaluationViewPageFragment.class);
			} else if ("1123".equals(this.messageType)) {
				intent = NormalActivity.newTabPageIntent(getActivity(), groupId, StringUtils.nullToEmpty(startDate), StringUtils.nullToEmpty(endDate),
						this.messageType, "", "", ExamResultsReportFragment.class);
				intent.putExtra("parent_id", parentId);
			}
			if (intent != null) {
				// Hook called before the extras below are added.
				addFromWhere(intent);
				if (!StringUtils.isEmpty(msgId)) {
					intent.putExtra("msg_id", msgId);
				}
				if (!StringUtils.isEmpty(userId)) {
					intent.putExtra("userId", userId);
				}
				if (!StringUtils.isEmpty(id)) {
					intent.putExtra("id", id);
				}
				if (StringUtils.isNotEmpty(level)) {
					intent.putExtra("level", level);
				}
				intent.putExtra("group_type", this.groupType);
				intent.putExtra("grade_name", this.gradeName);
				intent.putExtra("has_history", this.hasHistory);
				intent.putExtra("title", title);
				startActivity(intent);
			}
		}
	}

	/**
	 * Opens one remote image at index 0 with saving turned off. Rows without a non-empty "photo"
	 * param do nothing.
	 */
	private void openPhoto(ReportResp.TableData.TableRow2 row) {
		JsonObject params = row.getParams();
		if (params == null) {
			return;
		}
		String photo = JsonUtil.getStringOrNull(params, "photo");
		if (StringUtils.isNotEmpty(photo)) {
			ViewImage image = new ViewImage();
			image.setRemoteUri(photo);
			ArrayList<ViewImage> images = new ArrayList<ViewImage>();
			images.add(image);
			Intent intent = ViewImages.newIntentForImages(getActivity(), images, 0);
			ViewImages.putSaveEnabled(intent, false);
			startActivity(intent);
		}
	}

	/**
	 * 打开消息详情
	 *
	 * @param groupId 群组id
	 * @param msgId   消息id
	 */
	private void openMessage(String groupId, String msgId) {
		// Opened read-only, with no extra data beyond ids, group and grade.
		Intent intent = ViewMessage.newIntent(getActivity(), groupId, groupNumber, null, gradeName, msgId);
		ViewMessage.setEditable(intent, false);
		startActivity(intent);
	}

	/**
	 * 打开消费明细
	 *
	 * @param row 点击行
	 */
	private void openExpenditure(ReportResp.TableData.TableRow2 row) {
		// Expects the row to have params and at least one column, whose first cell is passed as
		// the search extra.
		JsonObject params = row.getParams();
		String userId = null;
		if (params.has("userId")) {
			userId = params.get("userId").getAsString();
		}
		ReportResp.TableData tableData = this.reportData.getTable();
		if (tableData != null) {
			JsonObject object = tableData.getParams();
			// Overwrites the fragment's startDate and endDate with the table's dates. openTable
			// and openAssessReport later reuse these values.
			if (object.has("startDate")) {
				startDate = object.get("startDate").getAsString();
			}
			if (object.has("endDate")) {
				endDate = object.get("endDate").getAsString();
			}
		}

		List<String> item = row.getColumns();
		String type = item.get(0);

		SearchOptions searchParams = new SearchOptions(groupId, groupNumber, groupType, gradeName);
		searchParams.setStartDate(startDate);
		searchParams.setEndDate(endDate);
		searchParams.setSearchType(2);
		searchParams.setMessageType("1111");
		searchParams.setUserId(StringUtils.nullToEmpty(userId));
		searchParams.setExtra(type);
		searchParams.setTitle(getString(R.string.expenditure));
		Intent intent = NormalActivity.newExpenditureIntent(getActivity(), searchParams, false, userId, 1, null);
		startActivity(intent);
	}

	/**
	 * Detail screens opened from history for these types get summmary_show_push_set false.
	 */
	private boolean shouldHidePushSet(String messageType) {
		return "1181".equals(messageType)
				|| "1069".equals(messageType)
				|| "1186".equals(messageType)
				|| "1002".equals(messageType)
				|| "1123".equals(messageType)
			;
	}

	protected void openTable(ReportResp.TableData.TableRow2 row) {
		if (row == null) {
			return;
		}

		JsonObject params = reportData.getTable() == null ? null : reportData.getTable().getParams();
		JsonObject rowParams = buildParams(row, params);

		if (rowParams.has("appName")) {
			rowParams.remove("appName");
		}

		// When either date field is set, both are written and replace the merged dates. A null
		// date is written as JSON null.
		if (!StringUtils.isEmpty(startDate) || !StringUtils.isEmpty(endDate)) {
			rowParams.addProperty("startDate", startDate);
			rowParams.addProperty("endDate", endDate);
		}

		//1005 审批模式：带上时间条件的 timeType，isNeedApprove 默认 1
		if ("1005".equals(messageType) && "5".equals(groupType)) {
			if (row.getParams() != null) {
				if (params != null && params.has("timeType")) {
					rowParams.add("timeType", params.get("timeType"));
				}
				rowParams.add("isNeedApprove", new JsonPrimitive("1"));
			}
		}

		// A row with a URL opens a web page instead of a nested report, after the params above
		// were already built.
		if (openUrlIfPresent(row)) {
			return;
		}

		// Values from the screen's own query and the row's raw level and userId replace the merged
		// ones. Example: buildParams removed a userId of 0, but a raw userId "0" is added back
		// here.
		if (jsonString != null) {
			String jsonString1 = this.jsonString;
			JsonObject obj = JsonUtil.parseJson(jsonString1).getAsJsonObject();
			if (JsonUtil.hasKey(obj, "groupId")) {
				rowParams.addProperty("groupId", JsonUtil.getElement(obj, "groupId").getAsString());
			}
			if (JsonUtil.hasKey(obj, "timeType")) {
				rowParams.addProperty("timeType", JsonUtil.getElement(obj, "timeType").getAsString());
			}
			if (JsonUtil.hasKey(obj, "templetId")) {
				rowParams.addProperty("templetId", JsonUtil.getElement(obj, "templetId").getAsString());
			}
			JsonObject ob = row.getParams();
			if (JsonUtil.hasKey(ob, "level")) {
				rowParams.addProperty("level", JsonUtil.getElement(ob, "level").getAsString());
			}
			if (JsonUtil.hasKey(ob, "userId")) {
				rowParams.addProperty("userId", JsonUtil.getElement(ob, "userId").getAsString());
			}
		}
		if ("1196".equals(messageType)) {
			rowParams.addProperty("noTempletReport", "1");
			rowParams.addProperty("fromUserId", getCurrentUserId());
		}
		// The nested report is opened with hasHistory true, so it does not request its own history
		// list.
		String json = rowParams.toString();
		openSummaryReport(title, gradeName, messageType, groupNumber, json, true);
	}

	/**
	 * 行中带有url时打开网页
	 *
	 * @param row 点击行
	 */
	protected boolean openUrlIfPresent(ReportResp.TableData.TableRow2 row) {
		if (row.getUrl() != null) {
			List<String> names = row.getColumns();
			String name = names == null || names.isEmpty() ? null : names.get(0);
			String url = row.getUrl();
			if (!url.startsWith("http") && !url.startsWith("https")) {
				url = UrlHelper.ApiUrls.buildUrl(url);
			}
			Intent intent = ViewWebPage.newIntent(getActivity(), StringUtils.nullToEmpty(name), url);
			ViewWebPage.putDisableCache(intent);
			ViewWebPage.putGroupNumber(intent, groupNumber);
			ViewWebPage.putGroupInfo(intent, groupId, groupNumber, gradeName, groupType, messageType);
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onListScrolled(AbsListView view, int firstItem, int visibleCount, int totalCount, boolean toUp) {
		// Scrolling the list upward hides the footer, and any other direction shows it.
		if (toUp) {
			hideFooter();
		} else {
			showFooter();
		}
	}

	protected void showSwitchList(List<ReportQuery> queries) {
		// Does nothing until onViewCreated has found the list, or when there are no queries. The
		// adapter is created on the first call only.
		if (this.switchList == null || queries == null || queries.isEmpty()) {
			return;
		}
		if (this.switchAdapter == null) {
			this.switchAdapter = new SummarySwitchAdapter(queries, this.getActivity());
		}
		this.switchList.setAdapter(this.switchAdapter);
		this.switchAdapter.setOnItemClickListener(this);
		this.switchRootView.setVisibility(View.VISIBLE);
	}

	/**
	 * 打开行中的网页
	 *
	 * @param row 点击行
	 */
	protected void openUrl(ReportResp.TableData.TableRow2 row) {
		if (row == null) {
			return;
		}

		List<String> names = row.getColumns();
		String name = names == null || names.isEmpty() ? null : names.get(0);
		String url = row.getUrl();
		if (!StringUtils.isEmpty(url)) {
			Intent intent = ViewWebPage.newIntent(getActivity(), StringUtils.nullToEmpty(name), url);
			ViewWebPage.putDisableCache(intent);
			ViewWebPage.putGroupNumber(intent, groupNumber);
			ViewWebPage.putGroupInfo(intent, groupId, groupNumber, gradeName, groupType, messageType);
			startActivity(intent);
		}
	}

	@Override
	protected void handleResponse(Response response) {
		// Replies can arrive after the fragment is detached, and the views must not be touched
		// then.
		if (!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
		switch (requestId) {
			// History list reply, which fills the footer.
			case 10497:
				bindHistoryList(response);
				break;
			case 309:
				// A non-empty list counts as enabled and an empty one as disabled. showManagerItem
				// then decides visibility from hasPushSet.
				GroupResp resp = (GroupResp) response.getData();
				if (resp != null && resp.getCode() == 1) {
					int currentWorkOn = resp.getList() != null && !resp.getList().isEmpty() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED;
					showManagerItem(currentWorkOn);
				}
				break;
			case 1034:
				MessageResp messageResp = (MessageResp) response.getData();
				if (messageResp != null && messageResp.getCode() == 1) {
					Message message = messageResp.getMessage();
					if (message != null) {
						String state = message.getStatus();
						Long id = message.getId();
						// A status other than "d" with a non-null id opens the message saved by
						// openMessageDetail. A "d" status, a missing id or a missing message shows
						// the deleted toast.
						if (!"d".equals(state) && id != null) {
							if (!StringUtils.isEmpty(groupId) && !StringUtils.isEmpty(msgId)) {
								openMessage(groupId, msgId);
							}
							return;
						}
					}
					//消息已删除
					showLongToast(R.string.notify_list_parent_msg_deleted);
				} else {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
				}
				break;
			case 10504:
				dismissProgress();
				ReportResp.ApproveRecord approveRecord = (ReportResp.ApproveRecord) response.getData();
				if (approveRecord == null) {
					UIAction.showResponseMessage(this, getActivity(), response, 0);
				} else {
					// A returned record means the approval was stored, so the right button
					// switches to the record view.
					hasApproved = true;
					UIAction.setRightTitleButton(getView(), R.string.evaluation_approve_record, this);
				}
				break;
			case 10505:
				approveRecord = (ReportResp.ApproveRecord) response.getData();
				if (approveRecord == null) {
					break;
				}
				// With no record yet, the button offers approval and returns without marking
				// hasApproved.
				if (approveRecord.record == null) {
					UIAction.setRightTitleButton(getView(), R.string.evaluation_approve_title, this);
					return;
				}
				hasApproved = true;
				UIAction.setRightTitleButton(getView(), R.string.evaluation_approve_record, this);
				break;
			case 8457:
				dismissProgress();
				setResultAndFinish(new Intent());
				break;
			case 10496:
				ReportResp data = (ReportResp) response.getData();
				if (data != null && data.getCode() == 1) {
					reportData = data;
					List<ReportResp.TableData> list = null;
					// A top-level screen of a sub-report type binds an empty list. That shows the
					// empty view and lets popFragment fetch the history list, because every such
					// type is also a fallback type.
					if (!isSubReport && isSubReportType()) {
						list = null;
					} else {
						// A single table is preferred. The tables list is used only when there is
						// no single table.
						if (reportData.getTable() != null) {
							bindSummaryData(reportData.getTable());
							break;
						}
						list = reportData.getTables();
					}
					bindTableList(list);
					break;
				}
				// A failed reply, or one with a code other than 1, falls back to history for
				// fallback types. Other types show the empty view.
				if (isEmptyFallbackType()) {
					popFragment();
				} else {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (emptyView != null) {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 10498:
				dismissProgress();
				BaseResp alterReport = (GroupResp) response.getData();
				// Success is silent, and any other reply shows the server message.
				if (alterReport != null && alterReport.getCode() == 1) {
					return;
				}
				UIAction.showResponseMessage(this, getActivity(), response, 0);
				break;
			default:
				super.handleResponse(response);
				break;

		}
	}

	/**
	 * Replaces the footer's items. Items of type "section" are plain headers, and every other item
	 * shows name and value and opens openDetail when tapped. A tall table, or an empty report
	 * marked pendingLoad, attaches the footer. A short table already holds the footer inside the
	 * sheet from onLayoutFinished.
	 */
	protected void bindHistoryList(Response response) {
		TableResp resp = (TableResp) response.getData();
		if (resp != null && resp.getCode() == 1) {
			TableResp.TableData tableData = resp.getTable();
			if (tableData == null) {
				return;
			}
			List<TableResp.TableData.TableItem> tableItems = tableData.getItems();
			if (tableItems == null || tableItems.isEmpty()) {
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			footerView.findViewById(R.id.tv_more_message).setVisibility(View.VISIBLE);
			footerContainer.removeAllViews();
			for (TableResp.TableData.TableItem tableItem : tableItems) {
				View itemView;
				String s = tableItem.getType();
				if (!StringUtils.isEmpty(s) && StringUtils.isEqual(s, "section")) {
					itemView = inflater.inflate(R.layout.list_section_item, null);
				} else {
					itemView = inflater.inflate(R.layout.item_history_message, null);
					TextView tv = (TextView) itemView.findViewById(R.id.tv_history_date);
					TextView count = (TextView) itemView.findViewById(R.id.tv_data_count);
					tv.setText(StringUtils.nullToEmpty(tableItem.getName()));
					count.setText(StringUtils.nullToEmpty(tableItem.getValue()));
					// 历史记录条目的标识，点击时据此打开详情
					itemView.setId(305414945);
					itemView.setTag(tableItem);
					itemView.setOnClickListener(this);
				}
				footerContainer.addView(itemView);
			}
			if (!isShortTable || pendingLoad) {
				showFooterView(pendingLoad);
			}
		}
	}

	protected void initTitleBar(View view) {
		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		((TextView) view.findViewById(R.id.title_text)).setText(title);
		// hasSetting is read from local group-app data only for group types 5, 1, 23 and 2 when a
		// type is known.
		if (("5".equals(groupType) || "1".equals(groupType) || "23".equals(groupType) || "2".equals(groupType)) && this.messageType != null) {
			hasSetting = ContentQueries.GroupApp.isEnabled(getActivity(), groupNumber, this.messageType, getCurrentUserId(), "1");
		}
		String messageType = this.messageType;
		if (messageType == null) {
			return;
		}
		if ("1058".equals(messageType) || !hasSetting || !isSubReport || "1212".equals(this.messageType)) {
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		if (id == R.id.push_set) {
			if (StringUtils.isEmpty(messageType)) {
				return;
			}
			// Type 1123 falls through to the shared startActivity. 1069, 1181 and 1186 pick a
			// screen by group type 5 or 2, and any other group type opens nothing. The app_name
			// extra falls back to the title when the branch did not set it.
			if ("1123".equals(messageType)) {
				intent = NormalActivity.newExamGradeSettingIntent(getActivity(), groupNumber, messageType);
			} else {
				if (!"1069".equals(messageType) && !"1181".equals(messageType) && !"1186".equals(messageType)) {
					return;
				}
				if ("5".equals(groupType)) {
					intent = NormalActivity.newAutoPushSettingIntent(getActivity(), groupId, groupNumber, gradeName, groupType, messageType);
				} else if ("2".equals(groupType)) {
					intent = NormalActivity.newPushSettingIntent(getActivity(), groupId, groupNumber, gradeName, groupType, messageType, true);
					intent.putExtra("app_name", getString(R.string.recitation_title));
				}
				if (intent != null) {
					if (!intent.hasExtra("app_name")) {
						intent.putExtra("app_name", StringUtils.nullToEmpty(title));
					}
					startActivity(intent);
				}
				return;
			}
		} else if (id == R.id.app_manager_principal) {
			intent = NormalActivity.newPrincipalIntent(getActivity(), groupId, groupNumber, gradeName, groupType, messageType);
		} else if (id == R.id.app_manager_item) {
			intent = NormalActivity.newAppManagerIntent(getActivity(), groupId, groupNumber, gradeName, groupType, title, messageType);
		} else if (id == 305414945) {
			TableResp.TableData.TableItem item = (TableResp.TableData.TableItem) v.getTag();
			if (item != null) {
				openDetail(item, title, groupType, gradeName, messageType, groupNumber, true);
			}
			return;
		} else if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
			return;
		} else if (id == R.id.title_right_btn) {

			// The right button is checked in order: type 1212, type 1046, type 1005 approval
			// (needs reportId and hasPushSet), type 1058, and finally a message search. That
			// search uses search type 12 for VShow types and 2 for all others.
			if ("1212".equals(messageType)) {

				SearchOptions searchParams = new SearchOptions(groupId, groupNumber, groupType, gradeName);
				searchParams.setSearchType(2);
				searchParams.setMessageType("121201");
				searchParams.setQueryKey("type");
				searchParams.setMsgId(msgId);
				searchParams.setTitle(StringUtils.nullToEmpty(title));
				intent = NormalActivity.newScoreListIntent(getActivity(), searchParams);
				startActivity(intent);
				return;
			}

			if ("1046".equals(messageType)) {
				intent = NormalActivity.newExamScoreSearchIntent(getActivity(), groupId, groupNumber, gradeName, groupType);
				startActivity(intent);
				return;
			}

			//普通审批
			if ("1005".equals(messageType) && !StringUtils.isEmpty(this.reportId) && this.hasPushSet) {
				if (!hasApproved) {
					showApprovePopup();
				} else {
					startActivity(NormalActivity.newApproveRecordIntent(getActivity(), this.reportId));
				}
				return;
			}

			if ("1058".equals(messageType)) {
				SearchOptions searchParams = new SearchOptions(groupId, groupNumber, groupType, gradeName);
				searchParams.setSearchType(2);
				searchParams.setMessageType("1058");
				searchParams.setQueryKey("type");
				searchParams.setMsgId(msgId);
				searchParams.setTitle(StringUtils.nullToEmpty(title));
				intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
				startActivity(intent);
				return;
			}

			SearchOptions searchParams = new SearchOptions(groupId, groupNumber, groupType, gradeName);
			if (Utility.isVShowType(messageType)) {
				searchParams.setSearchType(12);
				searchParams.setTitle(title);
			} else {
				searchParams.setSearchType(2);
			}
			searchParams.setMessageType(messageType);
			intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
		} else if (id == R.id.app_setting) {
			// Type 1055 and type 1186 are handled before the group-type check. Type 1235 starts
			// its own screen and returns. Everything else outside group type 5 uses the default
			// approval handler with group id and name.
			if ("1055".equals(messageType)) {
				intent = PublishEnterSelectMessageFragment.newIntent(getActivity(), groupNumber, true, null);
			} else if ("1186".equals(messageType)) {
				if ("5".equals(groupType)) {
					intent = ReciteAppSettingFragment.createIntent(getActivity(), groupNumber, groupId, gradeName, groupType, messageType);
				} else {
					intent = NormalActivity.newPushSettingIntent(getActivity(), groupId, groupNumber, gradeName, groupType, messageType, true);
				}
			} else if ("5".equals(groupType)) {
				if ("1073".equals(messageType)) {
					intent = VcLibSettingFragment.newIntent(getActivity(), groupId, groupNumber, gradeName, groupType);
				} else if ("1002".equals(messageType)) {
					//app 内设置
					intent = HomeWorkAppSettingFragment.createIntent(getActivity(), groupNumber, groupId, gradeName, groupType, messageType);
				} else {
					intent = NormalActivity.newApprovalSettingIntent(getActivity(), groupType, groupNumber, ApprovalItemFragment.class);
				}
			} else if ("1235".equals(messageType)) {
				TeacherLeaveApproveListFragment.start(getActivity(), getString(R.string.group_switch_title), gradeName, groupNumber, groupId, 0);
				return;
			} else {
				//审批默认处理类
				intent = NormalActivity.newApprovalSettingIntent(getActivity(), groupType, groupNumber, ApprovalDefaultHandlerFragment.class);
				intent.putExtra("group_id", groupId);
				intent.putExtra("group_name", gradeName);
			}
		} else {
			return;
		}
		startActivity(intent);
	}

	@Override
	protected boolean isNormalActivity() {
		return false;
	}

	@Override
	public void onLayoutFinished(int width, int totalHeight) {
		if (layoutDone) {
			return;
		}

		if (totalHeight < resources.getDimensionPixelSize(R.dimen.spread_sheet_default_height)) {
			isShortTable = true;
			spreadSheet.addFooterView(footerView);
		} else {
			footerHeight = getResources().getDimensionPixelSize(R.dimen.summary_report_margin_bottom);
			footerLayoutParams = new RelativeLayout.LayoutParams(spreadSheet.getWidth(), footerHeight);
			footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			footerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			setupFooter();
		}
		// 请求历史记录列表
		if (!hasHistory && !isSubReport) {
			requestSummary(messageType, groupNumber);
		}
		layoutDone = true;

	}

	protected void loadPushSetting(String userId) {
		// Looks up the group in local data, and the manager check runs only when both the group
		// and the message type are known.
		if (isSubReport) {
			// 子报表不需要
			return;
		}
		ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.query(
				getActivity(), ClassTreeContract.GUris.gUri, this.groupNumber, userId);
		if (groupInfo != null) {
			if (!StringUtils.isEmpty(this.messageType)) {
				// Type 5 groups are queried with an empty group number.
				String groupNo = "5".equals(groupInfo.getType()) ? "" : this.groupNumber;
				getGroupManager().getIsAppManager(userId, groupInfo.getGroupId(), groupNo, this.messageType, userId, new WeakRefResponseListener(this));
			}
		}
	}

	protected void checkPushSet(String type) {
		// No group number means false. The result is stored in hasPushSet, which onActivityCreated
		// reads right after this call.
		hasPushSet = StringUtils.isEmpty(this.groupNumber) ? false : ContentQueries.GroupMember.isAppManager(getActivity(), this.groupNumber, type, type);
	}

	public void requestSummary(String messageType, String groupNumber) {
		// The reply arrives as request 10497 and fills the footer.
		getSummaryLogic().loadSummaryHistory(messageType, groupNumber, new WeakRefResponseListener(this));
	}

	/**
	 * An empty-report fallback sizes the footer to fill the screen, and otherwise touch handling
	 * is set up. Removing the footer before adding it keeps repeated calls from attaching it
	 * twice. Setting the tag to true is what lets hideFooter, showFooter and the touch handlers
	 * act on it.
	 */
	protected synchronized void showFooterView(boolean pendingLoad) {
		if (pendingLoad) {
			setupFooterLayout();
		} else {
			setupFooter();
		}
		if (!isAdded() || getView() == null) {
			return;
		}
		ViewGroup rootView = (ViewGroup) getView();
		rootView.removeView(footerView);
		rootView.addView(footerView, footerLayoutParams);
		footerView.setTag(R.id.tag, true);

	}

	protected void requestHistory(String jsonString) {
		// Loads the report described by the JSON query, and its reply is handled in
		// handleResponse.
		getSummaryLogic().loadSummaryReportFromJson(messageType, jsonString, new WeakRefResponseListener(this));
	}

	public Intent addFromWhere(Intent intent) {
		// Returns the intent unchanged here. openTabPage calls it before adding its own extras, so
		// an override can tag the intent.
		return intent;
	}

	protected void syncData(String id) {
		// The MessageManager is obtained on first use. The fetched message comes back through
		// handleResponse.
		if (dataService == null) {
			dataService = MessageManager.getInstance(this.getActivity().getApplicationContext());
		}
		dataService.getMessageById2(id, groupNumber, getCurrentUserId(), this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_item_normal);
		setupFooterAnimations();
		String selfId = getCurrentUserId();
		groupService = new SummaryLogic(getActivity().getApplicationContext());
		checkPushSet(selfId);
		if (hasPushSet) {
			if ("1039".equals(messageType) && !"5".equals(groupType)) {
				workManageItem.setVisibility(View.VISIBLE);
				String name = ContentQueries.MessageExt.getValue(getActivity(), selfId, "m_workorder_man_haur", groupNumber);
				String[] v = new String[1];
				v[0] = "m_workorder_man_haur";
				String id = selfId;
				ArrayList<ContentQueries.MessageExt> list = ContentQueries.MessageExt.query(getActivity(), groupNumber, v, id);
				if (list != null && !list.isEmpty()) {
					workManageId = String.valueOf(list.get(0).getId());
				}
				String openWorkManage = String.valueOf(Constants.ToggleFlag.ENABLED);
				if (name != null) {
					if (openWorkManage.equals(name)) {
						workOnCheckBox.setChecked(true);
					} else {
						workOnCheckBox.setChecked(false);
					}
				}
				workOnCheckBox.setOnCheckedChangeListener(this);
			}
		}
		KeyboardUtils.hideKeyboard(getView());
		updatePushSetView();
		loadPushSetting(selfId);
		if ("1039".equals(messageType) && hasPushSet && !"5".equals(groupType)) {
			principalLayout.setVisibility(View.VISIBLE);
			principalLayout.setOnClickListener(this);
		}
		loadData();
	}

	/**
	 * Group type 2 with type 1069 or 1181 needs a member role of "2" or hasPushSet. In group type
	 * 5 it needs hasPushSet: 1069 and 1181 show an auto-push label and 1123 shows the exam grade
	 * label. Every other case leaves the row hidden.
	 */
	private void updatePushSetView() {
		if (pushSetView == null) {
			return;
		}
		if (StringUtils.isEmpty(groupType)) {
			return;
		}
		if (showPushSet && !StringUtils.isEmpty(messageType)
				&& ("1069".equals(messageType) || "1181".equals(messageType))
				&& "2".equals(groupType)) {
			String roleStr = null;
			List<ContentQueries.GroupMember> roles = ContentQueries.GroupMember.listByGroupUser(getActivity(), this.groupNumber, getCurrentUserId());
			if (roles != null && !roles.isEmpty()) {
				ContentQueries.GroupMember member = roles.get(0);
				if (member != null && !StringUtils.isEmpty(member.getRole())) {
					roleStr = member.getRole();
				}
			}
			if ((StringUtils.isEmpty(roleStr) || !"2".equals(roleStr)) && !hasPushSet) {
				return;
			}
			String key;
			if ("1181".equals(messageType)) {
				key = getString(R.string.model_messay_automatic_push, this.title);
			} else {
				key = getString(R.string.course_reading_automatic_push);
			}
			keyText.setText(key);
			pushSetView.setVisibility(View.VISIBLE);
		} else {
			if (!showPushSet || StringUtils.isEmpty(messageType) || !hasPushSet || !"5".equals(groupType)) {
				return;
			}
			if ("1069".equals(messageType) || "1181".equals(messageType)) {
				String key;
				if ("1181".equals(messageType) || "1186".equals(messageType)) {
					key = getString(R.string.model_messay_automatic_push, this.title);
				} else {
					key = getString(R.string.course_reading_automatic_push);
				}
				keyText.setText(key);
				pushSetView.setVisibility(View.VISIBLE);
			} else if ("1123".equals(messageType)) {
				// 考试成绩 设置相关template
				pushSetView.setVisibility(View.VISIBLE);
				keyText.setText(R.string.exam_score_grade_set);
			} else {
				return;
			}
		}
		// 添加分割线
		UIAction.setBackgroundKeepPadding(pushSetView, R.drawable.bg_pref_item_divider_none);
		pushSetView.setOnClickListener(this);
	}

	private boolean isSpecialWebType() {
		return "1142".equals(messageType)
				|| "1005".equals(messageType);
	}

	private boolean isSubReportType() {
		return "1040".equals(messageType) || "1046".equals(messageType) || "1001".equals(messageType)
				|| "1109".equals(messageType) || "1050".equals(messageType);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();
		String openWorkManage = String.valueOf(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
		MetaData metaData = new MetaData();
		MetaData workManageData = new MetaData();
		if (!StringUtils.isEmpty(this.workManageId)) {
			workManageData.setId(Long.valueOf(this.workManageId));
		}
		workManageData.setKey("m_workorder_man_haur");
		workManageData.setObj(openWorkManage);
		workManageData.setGroupNumber(this.groupNumber);
		metaDataList.add(workManageData);
		metaData.setMetaDatas(metaDataList);
		String openId = getCurrentUserId();
		showLoadingWithId(R.string.submitting_data, true);

		GroupManager logic = new GroupManager(getActivity().getApplicationContext());
		logic.setManHaur(openId, metaData, new WeakRefResponseListener(this));
	}

	/**
	 * For top-level fallback types, it sets pendingLoad and requests the history list, so
	 * bindHistoryList shows it as a full-height footer.
	 */
	protected void popFragment() {
		if (!isSubReport && isEmptyFallbackType()) {
			pendingLoad = true;
			requestSummary(messageType, groupNumber);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resources = getResources();
		titleBar = view.findViewById(R.id.title_bar);
		if (isFromViewPager()) {
			titleBar.setVisibility(View.GONE);
		} else {
			initTitleBar(view);
		}
		settingRootView = view.findViewById(R.id.setting_root_view);
		dateText = (TextView) view.findViewById(R.id.tv_date);
		spreadSheet = (SpreadSheet) view.findViewById(R.id.summary_spread_sheet);
		spreadSheet.setOnTableFinishLayoutCallBack(this);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
		footerView = View.inflate(getActivity(), R.layout.summary_sheet_footer, null);
		footerContainer = (LinearLayout) footerView.findViewById(R.id.sheet_footer);
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		if (!hasHistory) {
			managerItemView = (LinearLayout) view.findViewById(R.id.app_manager_item);
			managerItemView.setOnClickListener(this);
		}

		if ("1039".equals(messageType) ||
				"1001".equals(messageType)) {
			principalLayout = (LinearLayout) view.findViewById(R.id.app_manager_principal);
			workManageItem = (LinearLayout) view.findViewById(R.id.work_manage_item);
			workOnCheckBox = (CheckBox) view.findViewById(R.id.chk_is_work_on);
		}

		if (hasAppSetting()) {
			View appSetting = view.findViewById(R.id.app_setting);
			appSetting.setOnClickListener(this);
			UIAction.setKeyTextRes(appSetting, R.string.group_switch_title);
			appSetting.setVisibility(View.VISIBLE);
		}
		pushSetView = view.findViewById(R.id.push_set);
		keyText = (TextView) view.findViewById(R.id.key);
		TextView valueText = (TextView) view.findViewById(R.id.value);
		switchRootView = view.findViewById(R.id.switch_root_view);
		switchList = (RecyclerView) view.findViewById(R.id.switch_list);
		switchList.setHorizontalScrollBarEnabled(false);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		switchList.setLayoutManager(linearLayoutManager);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a recreated view does not size the footer for an earlier empty report.
		pendingLoad = false;
	}

	/**
	 * The first ACTION_MOVE on the footer, once the footer is attached (tag true), doubles its
	 * height. Example: footerHeight 120 gives 240. It then installs FooterTouchListener on the
	 * sheet so the next touch there shrinks it back. The height != footerHeight * 2 test stops a
	 * drag from re-applying it. footerLayoutParams must already be set by setupFooterLayout or
	 * onLayoutFinished before any touch arrives.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE && getView() != null &&
				footerLayoutParams.height != footerHeight * 2) {

			Boolean canShow = (Boolean) footerView.getTag(R.id.tag);
			if (canShow != null && canShow) {
				footerLayoutParams.height = footerHeight * 2;
				footerView.setLayoutParams(footerLayoutParams);
				if (footerTouchListener == null) {
					footerTouchListener = new FooterTouchListener();
				}
				spreadSheet.setOntouchListener(footerTouchListener);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			gradeName = args.getString("grade_name");
			messageType = args.getString("message_type");
			groupNumber = args.getString("group_number");
			groupId = args.getString("group_id");
			isSubReport = args.getBoolean("is_sub_report");
			jsonString = args.getString("json_string");
			if (!StringUtils.isEmpty(jsonString)) {
				groupNumber = getJsonValue(jsonString, "groupId");
				getJsonValue(jsonString, "isNeedApprove");
			}
			startDate = args.getString("start_time");
			endDate = args.getString("end_time");
			if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate) && !StringUtils.isEmpty(jsonString)) {
				startDate = getJsonValue(jsonString, "startDate");
				endDate = getJsonValue(jsonString, "endDate");
			}
			hasHistory = args.getBoolean("has_history");
			groupType = args.getString("group_type");
			showPushSet = args.getBoolean("summmary_show_push_set", true);
			timeDesc = args.getString("time_desc");
		}
	}

	protected GroupManager getGroupManager() {
		// Created on first use from the application context.
		if (metaDataLogic == null) {
			metaDataLogic = new GroupManager(getActivity().getApplicationContext());
		}
		return metaDataLogic;
	}

	protected SummaryLogic getSummaryLogic() {
		// onActivityCreated also builds a new SummaryLogic, replacing any created here earlier.
		if (groupService == null) {
			groupService = new SummaryLogic(getActivity().getApplicationContext());
		}
		return groupService;
	}

	/**
	 * Every table is padded to the widest column count and then merged into the first table's row
	 * list. Each later table adds a blank second-head marker row, a non-clickable row showing its
	 * column names, and then its rows. Titles are keyed by the marker's index, with the first
	 * under -1. Example: 3 rows plus 2 rows put the marker at 3 and the header at 4, giving
	 * {-1:t0, 3:t1}.
	 */
	private void bindTableList(List<ReportResp.TableData> list) {
		if (list == null || list.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			popFragment();
			return;
		}
		ReportResp.TableData mTableData = list.get(0);
		List<ReportResp.TableData.TableRow2> array = mTableData.getDatas();
		int max = getMaxColumnCount(list);
		padColumns(list, max);
		SparseArray<String> title = new SparseArray<>();
		title.put(-1, mTableData.getTitle());
		for (int i = 1; i < list.size(); i++) {
			ReportResp.TableData nextData = list.get(i);
			List<ReportResp.TableData.TableRow2> tableRow2List = new ArrayList<>(1);
			ReportResp.TableData.TableRow2 nextRow = new ReportResp.TableData.TableRow2();
			nextRow.setSecondHead(true);
			tableRow2List.add(nextRow);
			ReportResp.TableData.TableRow2 note1Row = new ReportResp.TableData.TableRow2();
			note1Row.setClickAble(false);
			note1Row.setShowDivider(false);
			List<String> fomartTitile = nextData.getColumns();
			note1Row.setColumns(fomartTitile);
			List<ReportResp.TableData.TableRow2> nextBodyList = nextData.getDatas();
			array.addAll(tableRow2List);
			int index = array.indexOf(tableRow2List.get(0));
			title.put(index, nextData.getTitle());
			array.add(note1Row);
			array.addAll(nextBodyList);
		}
		spreadSheet.setSecondTitle(title);
		bindSummaryData(mTableData);
	}

	private void setupSpreadSheet(GridData data) {
		spreadSheet.setOnScrollListener(this);
		spreadSheet.setData(data, new SpreadSheet.HeaderBinder() {
			@Override
			public void bindHeader(TextView textView, Object object, int columnIndex) {
				List<String> tableHeader = (List<String>) object;
				textView.setText(tableHeader.get(columnIndex));
			}
		}, new SpreadSheet.CellBinder() {
			@Override
			public void bindCell(TextView textView, Object object, int rowIndex, int columnIndex) {
				ReportResp.TableData.TableRow2 tableColumn = (ReportResp.TableData.TableRow2) object;
				List<String> item = tableColumn.getColumns();
				textView.setText(item.get(columnIndex));
				if (StringUtils.isNotEmpty(tableColumn.color)) {
					textView.setTextColor(Color.parseColor(tableColumn.color));
				} else {
					if (tableColumn.isSecondHead()) {
						textView.setBackgroundColor(getResources().getColor(R.color.bg_table_header));
					} else {
						textView.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
			}
		});
	}

	/**
	 * Heading text for the history footer, set in setupFooterLayout. Subclasses can override it.
	 */
	protected int getTitleResId() {
		return R.string.summary_title;
	}

	/**
	 * 处理列长度不一致的问题
	 *
	 * @param tableData 表格数据
	 * @param max       最大列长度
	 */
	private void padColumns(List<ReportResp.TableData> tableData, int max) {
		for (ReportResp.TableData table : tableData) {
			List<String> header = table.getColumns();
			while (header.size() < max) {
				header.add("");
				for (ReportResp.TableData.TableRow2 row : table.getDatas()) {
					row.getColumns().add("");
				}
			}
		}
	}

	/**
	 * 表格中列的个数不相等，需要将列一致化
	 *
	 * @param tableData 表格数据
	 * @return 列的长度
	 */
	private int getMaxColumnCount(List<ReportResp.TableData> tableData) {
		// An empty list gives 0, but bindTableList only calls this with at least one table.
		int max = 0;
		for (ReportResp.TableData table : tableData) {
			List<String> header = table.getColumns();
			int size = header.size();
			if (size > max) {
				max = size;
			}
		}
		return max;
	}

}
