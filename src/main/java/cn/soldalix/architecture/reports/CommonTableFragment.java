/*
 * Loads one report table from the server, shows it in a SpreadSheet view and turns taps on its
 * rows into navigation to other screens. The autowired arguments, plus app_name and time_desc read
 * in onCreate, configure the request: lazyLoad hands the "text" argument JSON to loadTable, which
 * turns it into a parameter map, records the date range and time type, and sends it through
 * SummaryLogic. onResponse handles request 10496 by storing the table in reportResult and binding
 * it, and request 1034 by opening a message that was fetched remotely. onItemSelected dispatches
 * on each row's forward value to handlers that merge row and table parameters into intents. The
 * loaded flag stops repeat loads until it is reset.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.homework.HomeworkSummaryPageFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.LazyLoadFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.soldalix.SimpleAutowire;

import java.util.List;
import java.util.Map;

/**
 * 报表 -- 表格
 */

@FragmentName("CommonTableFragment")
public class CommonTableFragment extends LazyLoadFragment implements SpreadSheet.ItemClickCallback {


    /**
     * Report type code. It changes the request in loadTable and picks branches in most click
     * handlers, e.g. 1150, 1073, 1181, 1186, 1005 and 123703.
     */
    @SimpleAutowire(value = "message_type")
    protected String mMessageType;

    @SimpleAutowire(value = "group_number")
    protected String mGroupNumber;

    @SimpleAutowire(value = "group_name")
    protected String mGroupName;

    @SimpleAutowire(value = "text")
    protected String mText;

    @SimpleAutowire(value = "template_id")
    protected String mTemplateId;

    @SimpleAutowire(value = "title")
    protected String mTitle;

    /**
     * Bound to the "is_new" key. onViewCreated unboxes it to choose between hiding the title bar
     * and showing mTitle, so it must not be null.
     */
    @SimpleAutowire(value = "is_new")
    protected Boolean isNeedTitle;

    @SimpleAutowire(value = "group_id")
    protected String mGroupId;

    @SimpleAutowire(value = "group_type")
    protected String mGroupType;


    /**
     * Read from the "time_desc" argument in onCreate and forwarded unchanged to report and
     * container screens.
     */
    private String timeDesc;
    /**
     * Set to true only by bindResult once a non-empty table is shown, and loadTable returns early
     * while it is true. It is cleared in onActivityCreated and when the 123703 report screen
     * returns, which lets the table reload.
     */
    public volatile boolean loaded;
    /**
     * Created lazily in loadTable with the application context and reused for later loads.
     */
    private SummaryLogic reportRequestManager;
    private SpreadSheet spreadSheet;
    /**
     * Last table received for request 10496. onItemSelected ignores taps while it is null, and the
     * handlers read its params for merging.
     */
    private ReportResp.TableData reportResult;

    private TextView dateView;
    /**
     * startDate, endDate and timeType are copied from the request map in loadTable. openWipedList
     * may overwrite the two dates from the table params, and later detail requests then use those
     * values.
     */
    private String startDate;
    private String endDate;
    private String timeType;


    /**
     * From the "app_name" argument. When it is not empty, handleList uses it as the list title
     * instead of mTitle.
     */
    private String appName;
    /**
     * Cached result of checkLazyLoad. It is sent as "parentId" only for message type 1150.
     */
    private String parentId;
    private ProgressBar progressBar;
    /**
     * Message URI for mGroupNumber, built once on demand in handleDetail.
     */
    private Uri groupUri;
    /**
     * Id of a message that was not found locally and is being fetched. onResponse reads it back
     * for request 1034 to open the message.
     */
    private String msgId;


    /**
     * Builds a title-bar activity intent that hosts this fragment, with the values injected as its
     * arguments. app_name is not part of this path, so appName comes from wherever else the
     * arguments are filled.
     */
    public static Intent buildIntent(Context context, String messageType, String groupNumber, String
            text, Boolean isNeedTitle, String templetId, String groupType, String groupId, String title, String groupName) {

        Intent intent = TitleBarFragment.newNormalIntent(context, CommonTableFragment.class);
        ArgumentInjector.injectIntent(intent, CommonTableFragment.class, messageType, groupNumber, text, isNeedTitle, templetId, groupType, groupId, title, groupName);
        return intent;
    }

    public static CommonTableFragment newInstance(String messageType, String groupNumber, String
            text, Boolean isNeedTitle, String templetId, String groupType, String groupId, String title, String groupName,
                                                  String appName) {
        CommonTableFragment fragment = new CommonTableFragment();
        Bundle args = new Bundle();
        args.putString("message_type",messageType);
        args.putString("group_number",groupNumber);
        args.putString("text",text);
        args.putBoolean("is_new",isNeedTitle);
        args.putString("template_id",templetId);
        args.putString("group_type",groupType);
        args.putString("group_id",groupId);
        args.putString("title",title);
        args.putString("group_name", groupName);
        args.putString("app_name", appName);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only message types 1181 (essay) and 1186 (recitation) produce an intent. Any other type
     * leaves intent null and nothing is started. For 1186 the group type sent is forced to "2",
     * and the message id becomes the parent id with category 7.
     */
    private void openDetailPage(ReportResp.TableData.TableRow2 tabledata, String msgId, String msgType) {
        Intent intent = null;
        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(mGroupId, mGroupNumber,
                "1186".equals(msgType) ? "2" : mGroupType, mGroupName);

        searchParams.setParentId(msgId);
        searchParams.setCategory(7);
        searchParams.setMessageType(msgType);

        searchParams.setClassId(StringUtil.nullToEmpty(mGroupName));
        if ("1181".equals(msgType)) {
            //作文批阅
            searchParams.setTitle(getString(R.string.default_model_essay_detial_tittle));
            intent = NormalActivity.newEssayDetailIntent(getActivity(), searchParams);

        } else if ("1186".equals(msgType)) {
            //背诵批阅
            searchParams.setTitle(getString(R.string.recitation_detial_title));

            intent = NormalActivity.newRecitationDetailIntent(getActivity(), searchParams);

            // Only the recitation detail screen gets the remark flag.
            intent.putExtra("remark",true);

        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * 配置、绑定表格
     * @param gridData
     */
    private void setupTable(GridData gridData) {
        // The header binder casts its data to a list of strings and shows the entry at position.
        // The cell binder shows column pos of the row.
        spreadSheet.setData(gridData, new SpreadSheet.HeaderBinder() {
            @Override
            public void bindHeader(TextView view, Object data, int position) {
                List<String> headers = (List<String>) data;
                view.setText(headers.get(position));
            }
        }, new SpreadSheet.CellBinder() {
            @Override
            public void bindCell(TextView view, Object data, int row, int pos) {
                ReportResp.TableData.TableRow2 tr = (ReportResp.TableData.TableRow2) data;
                List<String> rowData = tr.getColumns();
                view.setText(rowData.get(pos));

                // A "red" or "yellow" customAction recolours only the last column. For a row with
                // four columns that is pos 3. Those cells keep whatever background they had. Every
                // other cell gets normal styling, with second-header rows shaded like the header.
                if (StringUtil.isEqual(tr.customAction, "red") && pos == rowData.size() - 1) {
                    view.setTextColor(getResources().getColor(R.color.vc_paint_read_color));
                } else if (StringUtil.isEqual(tr.customAction, "yellow") && pos == rowData.size() - 1) {
                    view.setTextColor(getResources().getColor(R.color.table_remark_hint_color));
                } else {
                    if (!tr.isSecondHead()) {
                        view.setTextColor(getResources().getColor(R.color.first_text_color));
                        view.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        view.setBackgroundColor(getResources().getColor(R.color.bg_table_header));
                        view.setTextColor(getResources().getColor(R.color.second_text_color));
                    }
                }
            }
        });
    }

    /**
     * 评价报告
     *
     * @param tr
     */
    private void openAssessReport(ReportResp.TableData.TableRow2 tr) {
        // Needs the row's params to hold an "extension" string, which is read without a check.
        // "extensionType" is optional and decides between two screens.
        JsonObject extension = tr.getParams();

        if (extension == null) {
            return;
        }

        String extensionType = null;
        String json;
        if (extension.has("extensionType")) {
            extensionType = extension.get("extensionType").getAsString();
        }

        json = extension.get("extension").getAsString();
        // With no group name argument, the first cell of the first table row is used. It is stored
        // in mGroupName, so every later handler sees it too.
        if (mGroupName == null) {
            // fall back to the first cell of the first row
            if (reportResult == null) {
                return;
            }
            List<ReportResp.TableData.TableRow2> rows = reportResult.getDatas();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            List<String> texts = rows.get(0).getColumns();
            if (Utility.isNotEmpty(texts)) {
                mGroupName = texts.get(0);
            }
        }

        Intent intent = null;
        // Type "2" opens the assess report, with queryType as its tab title and startDate passed
        // both as the title date and as the range start. Any other type opens a history list of
        // message type 1005, with userId as parent id and timeType carried as the approver.
        if ("2".equals(extensionType)) {
            String tabTitle = extension.get("queryType").getAsString();
            intent = NormalActivity.newAssessReportIntent(getActivity(), startDate, mGroupName, mMessageType, mGroupNumber, mGroupType, false,
                    null, startDate, endDate, json, tabTitle);

        } else {
            SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(mGroupId, mGroupNumber,
                    mGroupType, mGroupName);
            searchParams.setCategory(2);
            searchParams.setSubCategory("history");
            searchParams.setMessageType("1005");
            String dateTitle = json;
            searchParams.setSubtitleText(dateTitle);
            searchParams.setParentId(extension.get("userId").getAsString());
            searchParams.setRemark(startDate);
            searchParams.setEndTime(endDate);
            searchParams.setType(mGroupType);
            searchParams.setApprover(extension.get("timeType").getAsString());
            intent = NormalActivity.newHistoryListIntent(getActivity(), searchParams);
        }

        startActivity(intent);
    }

    /**
     * 查看详情
     * @param tr
     */
    private void handleDetail(ReportResp.TableData.TableRow2 tr) {
        // Merges the row params with the table params and needs a "msgId" in the result. Message
        // types 1181 and 1186 open their detail pages directly. All other types check the local
        // content store first and fall back to a remote fetch.
        if (tr == null) {
            return;
        }
        ReportResp.TableData reportTable = reportResult;
        JsonObject params = ReportParamsMerger.mergeParams(tr, reportTable.getParams());
        JsonElement msgIdJe = params.get("msgId");
        if (msgIdJe == null) {
            return;
        }
        if ("1181".equals(mMessageType) || "1186".equals(mMessageType)) {
            openDetailPage(tr, msgIdJe.getAsString(), mMessageType);
        } else {
            JsonElement groupIdEle = params.get("groupId");
            String groupIdEntity = (groupIdEle == null
                    ? mGroupId : groupIdEle.getAsString());

            params.remove("appName");

            if (groupUri == null) {
                groupUri = MessageManager.buildMessageUri(mGroupNumber);
            }
            Context context = getActivity();
            boolean exist = ContentQueries.ContentRecord.exists(context, groupUri, msgIdJe.getAsString(), getCurrentUserId());
            // Found locally: open the message at once. Otherwise the group id and message id are
            // stored in fields, because the fetch reply in onResponse reads them to open the same
            // message.
            if (exist) {
                //从数据库加载数据
                openViewMessage(groupIdEntity, msgIdJe.getAsString());
            } else {
                //发送查询请求
                this.mGroupId = groupIdEntity;
                msgId = msgIdJe.getAsString();

                // The handler is prepared before the asynchronous message request is started.
                ensureHandler();
                loadMessage(msgId);
            }
        }
    }

    /**
     * Builds a search or list screen from the merged row and table params. It does nothing unless
     * they contain a "groupId". The title is appName when set, else mTitle. The group name comes
     * from the params only when they carry a groupId.
     */
    private void handleList(ReportResp.TableData.TableRow2 tr) {
        if (tr == null) {
            return;
        }
        ReportResp.TableData reportTable = reportResult;
        JsonObject params = ReportParamsMerger.mergeParams(tr, reportTable.getParams());
        String title;
        String visitTitle = mTitle;

        if (StringUtil.isNotEmpty(appName)) {
            visitTitle = appName;
        }
        title = visitTitle;

        String groupId = null;
        String groupName = mGroupName;
        if (params.has("groupId")) {
            groupId = params.get("groupId").getAsString();
            if (params.has("groupName")) {
                groupName = params.get("groupName").getAsString();
            }
        }

        String type = null;

        if (params.has("type")) {
            type = params.get("type").getAsString();

            // only the type sent on is switched, the local type keeps the original value
            if ("1176".equals(mMessageType)) {
                params.addProperty("type", "1177");
            } else {
                if ("1194".equals(mMessageType)) {
                    params.addProperty("type", "1195");
                }
            }
        }

        String msgId = null;
        if (params.has("msgId")) {
            msgId = params.get("msgId").getAsString();
        }

        if (groupId == null) {
            return;
        }

        params.remove("appName");
        // Group type is switched to "2" for type 1002 rows in group type 5.
        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId,
                groupId == null ? mGroupNumber : groupId,
                ("1002".equals(type) && "5".equals(mGroupType)) ? "2" : mGroupType,
                mGroupName);


        // For type 1192, or type 1002 outside group type 23, category, user and date filters are
        // copied one by one, and only the non-empty ones are set. Type 1212 opens a type list
        // straight away, with the title as parent id. Every other type sends the whole params JSON
        // as the extra.
        searchParams.setCategory(16);
        if ("1192".equals(type)
                || ("1002".equals(type) && !"23".equals(mGroupType))) {

            if (params != null && params.has("categoryId")) {
                String categoryId = params.get("categoryId").getAsString();
                if (!StringUtil.isEmpty(categoryId)) {
                    searchParams.setMessageId(categoryId);
                }
            }

            if (params != null && params.has("userId")) {
                String userId = params.get("userId").getAsString();
                if (!StringUtil.isEmpty(userId)) {
                    searchParams.setSourceId(userId);
                }
            }

            if (params != null && params.has("startDate")) {
                String startDate = params.get("startDate").getAsString();
                if (!StringUtil.isEmpty(startDate)) {
                    searchParams.setStartDate(startDate);
                }
            }

            if (params != null && params.has("endDate")) {
                String endDate = params.get("endDate").getAsString();
                if (!StringUtil.isEmpty(endDate)) {
                    searchParams.setEndDate(endDate);
                }
            }

        } else if ("1212".equals(type)) {
            searchParams.setCategory(2);
            searchParams.setMessageType("121201");
            searchParams.setSubCategory("type");
            searchParams.setParentId(title);
            searchParams.setTitle(mTitle);
            Intent intent = NormalActivity.newTypeListIntent(getActivity(), searchParams);
            intent.putExtra("from_where", "CommonTableFragment");
            startActivity(intent);
            return;
        } else {
            searchParams.setExtra(params.toString());
        }

        // These overwrite the title and message type that the 1212 branch would have set. That
        // branch has already returned, so only the other branches reach here.
        searchParams.setTitle(title);
        searchParams.setSummary(groupName);
        searchParams.setMessageType(mMessageType);

        // For 1255 the row's own type replaces the report type as the message type.
        if ("1255".equals(mMessageType)) {
            searchParams.setMessageType(type);
        }
        // For 1170 the row's "msgJson" value is passed as the user id, when present.
        if ("1170".equals(mMessageType)) {
            JsonObject extension = tr.getParams();
            JsonElement idEle = extension.get("msgJson");
            if (idEle != null) {
                searchParams.setUserId(idEle.getAsString());
            }
        }

        Intent intent = null;
        // Types 1203 and 1306 open a message list. Type 1234 opens search with the row msgId as
        // visit id. Anything else opens the generic options search, tagged with its origin.
        if ("1203".equals(type)
                || "1306".equals(type)) {
            intent = NormalActivity.newMessageListIntent(getActivity(), searchParams);
        } else if ("1234".equals(type)) {
            searchParams.setVisitId(msgId);
            searchParams.setMessageType(mMessageType);
            searchParams.setTitle(StringUtil.nullToEmpty(title));
            intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
        } else {
            intent = SearchMessage.createOptionsIntent(getActivity(), searchParams);
            intent.putExtra("from_where", "CommonTableFragment");
        }

        startActivity(intent);
    }


    /**
     * Reads optional keys from the row params; a row without params does nothing. groupId, when
     * not empty, replaces mGroupNumber as the group number. The target depends on the report type.
     * Types 1002, 1003 and 1123 get a homework pager, 1186 an evaluation pager with the dates as
     * name and time, and 1150 or 1073 a report container.
     */
    private void handleTab(ReportResp.TableData.TableRow2 tr) {
        Intent intent = null;
        JsonObject extension = tr.getParams();
        if (extension != null) {
            String startDate = extension.has("startDate")
                    ? extension.get("startDate").getAsString() : null;
            String endDate = extension.has("endDate")
                    ? extension.get("endDate").getAsString() : null;
            String groupId = extension.has("groupId")
                    ? extension.get("groupId").getAsString() : null;
            String msgId = extension.has("msgId")
                    ? extension.get("msgId").getAsString() : null;
            String userId = extension.has("userId")
                    ? extension.get("userId").getAsString() : null;
            String id = extension.has("id")
                    ? extension.get("id").getAsString() : null;

            String groupNumber = StringUtil.isEmpty(groupId) ? mGroupNumber : groupId;

            if ("1002".equals(mMessageType)
                    || "1003".equals(mMessageType)
                    || "1123".equals(mMessageType)) {
                intent = NormalActivity.newPagerIntent(getActivity(), groupNumber, StringUtil.nullToEmpty(startDate), StringUtil.nullToEmpty(endDate),
                        mMessageType, "", "", HomeworkSummaryPageFragment.class);
            } else if ("1186".equals(mMessageType)) {//评价报告
                String name = StringUtil.nullToEmpty(startDate);
                String time = StringUtil.nullToEmpty(endDate);
                String messageType = mMessageType;
                Class<EvaluationViewPageFragment> viewPageFragmentClass = EvaluationViewPageFragment.class;
                intent = NormalActivity.newPagerIntent(
                        getActivity(),
                        groupNumber,
                        name,
                        time,
                        messageType,
                        "",
                        "",
                        viewPageFragmentClass

                );
            } else if ("1150".equals(mMessageType) || "1073".equals(mMessageType)) {
                // For 1150 the template id is added to the extension. For 1073 with a group
                // number, the fragment's own mGroupNumber and mGroupName are replaced by the row's
                // group and first cell, and they stay that way for later taps.
                if (!"1073".equals(mMessageType)) {
                    extension.addProperty("templetId", mTemplateId);
                } else if (!StringUtil.isEmpty(groupNumber)) {
                    mGroupNumber = groupNumber;
                    mGroupName = tr.getColumns().get(0);
                }
                extension.addProperty("timeType", timeType);
                intent = CommonReportsContainerFragment.newIntent(getActivity(), mMessageType, mGroupNumber, extension.toString(), tr.getColumns().get(0), mGroupType, mGroupName, mGroupId, timeDesc);
                intent.putExtra("show_time", true);
            }

            // Report types outside the branches above leave intent null, so the tap does nothing.
            // Otherwise the shared extras are added, and the optional ids only when they are not
            // empty.
            if (intent != null) {
                if (!StringUtil.isEmpty(msgId)) {
                    intent.putExtra("msg_id", msgId);
                }
                if (!StringUtil.isEmpty(userId)) {
                    intent.putExtra("userId", userId);
                }

                if (!StringUtil.isEmpty(id)) {
                    intent.putExtra("id", id);
                }
                intent.putExtra("group_type", mGroupType);
                intent.putExtra("grade_name", mGroupName);
                intent.putExtra("has_history", true);
                intent.putExtra("title", mTitle);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the wiped list of message type 1111 for the row's user. The dates come from the table
     * params when present, and they overwrite the startDate and endDate fields. The row's first
     * cell becomes the subtitle.
     */
    private void openWipedList(ReportResp.TableData.TableRow2 tr) {
        JsonObject extension = tr.getParams();
        String userId = extension.has("userId") ? extension.get("userId").getAsString() : null;
        if (reportResult != null) {
            JsonObject report = reportResult.getParams();
            if (report.has("startDate")) {
                startDate = report.get("startDate").getAsString();
            }
            if (report.has("endDate")) {
                endDate = report.get("endDate").getAsString();
            }
        }

        String name = tr.getColumns().get(0);
        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(mGroupId, mGroupNumber,
                mGroupType, mGroupName);

        searchParams.setRemark(startDate);
        searchParams.setEndTime(endDate);
        searchParams.setCategory(2);
        searchParams.setMessageType("1111");

        searchParams.setSourceId(StringUtil.nullToEmpty(userId));
        searchParams.setSubtitleText(name);
        searchParams.setTitle(getString(R.string.expenditure));

        Intent intent = NormalActivity.newWipedListIntent(
                getActivity(),
                searchParams,
                false,
                userId,
                1,
                null);

        startActivity(intent);
    }

    /**
     * Opens the message view for a message known to the local store, with force-reload turned off.
     */
    private void openViewMessage(String groupId, String msgId) {
        Context context = getActivity();
        Intent intent = ViewMessage.newIntent(context, groupId, mGroupNumber, null, mGroupName, msgId);
        ViewMessage.putForceReload(intent, false);
        startActivity(intent);
    }

    /**
     * Looks up the group's parent id by group number once and caches it. If the group is not found
     * it stays null, and the lookup runs again on the next call.
     */
    public String checkLazyLoad() {
        if (parentId == null && mGroupNumber != null) {
            ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
            if (groupInfo != null) {
                parentId = groupInfo.getPId();
            }
        }
        return parentId;
    }

    @Override
    public void onItemSelected(int pos, Object data) {
        // Rows are dispatched by their forward value. "table" and any unknown forward value fall
        // through to openDefaultDetail. "custom" rows branch again on customAction.
        ReportResp.TableData.TableRow2 tr = (ReportResp.TableData.TableRow2) data;
        if (tr == null || reportResult == null) {
            return;
        }

        String type = tr.getForward();
        String customAction = tr.customAction;
        Intent intent = null;
        if ("table".equals(type)) {
        } else if ("list".equals(type)) {
            handleList(tr);
            return;
        } else if ("detail".equals(type)) {
            handleDetail(tr);
            return;
        } else if ("url".equals(type)) {
            openUrl(tr);
            return;
        } else if ("custom".equals(type)) {
            // The edit actions need a non-empty msgId; clientEdit needs both "id" and "groupId".
            // An unknown custom action returns without starting anything.
            if ("assess_report".equals(customAction)) {
                openAssessReport(tr);
                return;
            } else if ("wipedList".equals(customAction)) {
                openWipedList(tr);
                return;
            } else if ("agentEdit".equals(customAction)) {
                JsonObject extension = tr.getParams();
                JsonElement msgIdeEle = extension.get("msgId");
                String msgId = msgIdeEle.getAsString();

                if (!StringUtil.isNotEmpty(msgId)) {
                    return;
                }

                intent = NormalActivity.newAgentEditIntent(getActivity(), mGroupId, mGroupNumber, mGroupType, mGroupName, msgId);
            } else if ("clientEdit".equals(customAction)) {
                JsonObject extension = tr.getParams();
                JsonElement msgIdeEle = extension.get("id");
                String clientId = msgIdeEle.getAsString();

                JsonElement groupIdEle = extension.get("groupId");
                String groupId = groupIdEle.getAsString();

                if (!StringUtil.isNotEmpty(clientId) || !StringUtil.isNotEmpty(groupId)) {
                    return;
                }

                intent = NormalActivity.newClientEditIntent(getActivity(), clientId, groupId, mGroupName, mGroupNumber);

            } else if ("projectEdit".equals(customAction)) {
                JsonObject extension = tr.getParams();
                JsonElement msgIdeEle = extension.get("msgId");
                String msgId = msgIdeEle.getAsString();

                if (!StringUtil.isNotEmpty(msgId)) {
                    return;
                }
                intent = NormalActivity.newProjectEditIntent(getActivity(), mGroupName, mGroupNumber, msgId, getCurrentUserId(), mGroupType);

            } else if ("worksheetEdit".equals(customAction)) {
                JsonObject extension = tr.getParams();
                JsonElement msgIdeEle = extension.get("msgId");
                String msgId = msgIdeEle.getAsString();

                if (!StringUtil.isNotEmpty(msgId)) {
                    return;
                }
                // Worksheet edits always open with message type 1203.
                String msgType = "1203";
                intent = NormalActivity.newWorksheetEditIntent(getActivity(), msgId, msgType, mGroupId, mGroupNumber, mGroupName);
            } else {
                return;
            }

            startActivity(intent);
            return;
        } else if ("tab".equals(type)) {
            handleTab(tr);
            return;
        }

        openDefaultDetail(tr);
    }

    /**
     * 绑定表格
     *
     * @param data   表格数据
     */
    protected void bindResult(ReportResp.TableData data) {
        // Binds only when the table has at least one row. The title text is replaced only when it
        // is not empty, so an earlier title stays. Because loaded is set only here, an empty
        // result lets the next lazyLoad try again.
        if (data != null && data.getDatas() != null && !data.getDatas().isEmpty()) {
            if (!StringUtil.isEmpty(data.getTitle())) {
                dateView.setText(StringUtil.nullToEmpty(data.getTitle()));
            }
            spreadSheet.setTitleView(dateView);

            List<ReportResp.TableData.TableRow2> trs = data.getDatas();
            List<String> headers = data.getColumns();

            GridData gridData = new GridData();
            gridData.setHeaders(headers);
            gridData.setRows(trs);
            setupTable(gridData);

            spreadSheet.setOnItemClickListener(this);
            loaded = true;
        }
    }

    /**
     * Opens a report screen. For 1005 the group type is added. For 123703 the screen is started
     * for a result with request code 0x8000 (32768). Any result it returns clears loaded and calls
     * lazyLoad, so the table is fetched again.
     */
    protected void openReport(String title, String gradleName, String msgType, String groupNumber, String json, boolean isScore) {
        Intent intent = NormalActivity.newReportIntent(getActivity(), title, gradleName, msgType, groupNumber, json, isScore);

        if ("1005".equals(msgType)) {
            intent.putExtra("group_type", mGroupType);
        }
        intent.putExtra("time_desc", timeDesc);
        if ("123703".equals(mMessageType)) {
            intent.putExtra("status", getArguments().getString("status"));
            startActivityWithCallback(intent, 0x8000, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    loaded = false;
                    lazyLoad();
                }
            });
        } else {
            startActivity(intent);
        }
    }


    /**
     * Returns false when the row has no URL, so the caller can go on. A URL that starts with
     * "http", which covers https, is used as is. Any other value is treated as an API path and
     * passed through UrlHelper.ApiUrls.buildUrl. The first cell becomes the page title.
     */
    protected boolean openWebPage(ReportResp.TableData.TableRow2 tr) {
        if (tr.getUrl() != null) {
            List<String> title = tr.getColumns();
            String urlTitle = ((title == null || title.isEmpty()) ? null : title.get(0));
            String url = tr.getUrl();
            if (!url.startsWith("http") && !url.startsWith("https")) {
                url = UrlHelper.ApiUrls.buildUrl(url);
            }
            Intent wIntent = ViewWebPage.newIntent(getActivity(), StringUtil.nullToEmpty(urlTitle), url);
            ViewWebPage.putTakeToken(wIntent);
            ViewWebPage.putGroupNumber(wIntent, mGroupNumber);
            ViewWebPage.putGroupInfo(wIntent, mGroupId, mGroupNumber, mGroupName, mGroupType, mMessageType);
            startActivity(wIntent);
            return true;
        }
        return false;
    }

    /**
     * 打开一个详情
     *
     * @param tr
     */
    protected void openDefaultDetail(ReportResp.TableData.TableRow2 tr) {
        // Types 1150 and 1073 go straight to the report container with the table params. For the
        // rest, row and table params are merged, the date range, template, time type and the row's
        // level and userId are added, and the result is opened as a score report named after the
        // first cell. A row with a URL opens a web page instead.
        if (tr == null) {
            return;
        }
        JsonObject reportParams = null;
        if (reportResult != null) {
            reportParams = reportResult.getParams();
        }

        if ("1150".equals(mMessageType) || "1073".equals(mMessageType)) {
            reportParams.addProperty("templetId", mTemplateId);
            reportParams.addProperty("timeType", timeType);
            Intent intent = CommonReportsContainerFragment.newIntent(getActivity(), mMessageType, mGroupNumber, reportParams.toString(), tr.getColumns().get(0), mGroupType, mGroupName, mGroupId, timeDesc);
            intent.putExtra("show_time", true);
            startActivity(intent);
            return;
        }

        JsonObject params = ReportParamsMerger.mergeParams(tr, reportParams);
        if (params.has("appName")) {
            params.remove("appName");
        }

        // Both dates are written when either is set. A null date goes into the JSON as a JSON
        // null.
        if (!StringUtil.isEmpty(startDate) || !StringUtil.isEmpty(endDate)) {
            params.addProperty("startDate", startDate);
            params.addProperty("endDate", endDate);
        }

        // For 1005 in group type 5 with row params, the table's timeType is copied and
        // isNeedApprove is set to "1". These rows are still checked for a URL before the report
        // opens.
        if ("1005".equals(mMessageType) && "5".equals(mGroupType) && tr.getParams() != null) {
            tr.getParams();
            if (reportParams.has("timeType")) {
                params.add("timeType", reportParams.get("timeType"));
            }

            params.add("isNeedApprove", new JsonPrimitive("1"));
        }

        // The web page check comes after the merge but before the template and time type are
        // added. Rows with a URL never reach openReport.
        if (openWebPage(tr)) {
            return;
        }

        if (!StringUtil.isEmpty(mTemplateId)) {
            params.addProperty("templetId", mTemplateId);
        }

        List<String> title = tr.getColumns();
        if (!StringUtil.isEmpty(timeType)) {
            params.addProperty("timeType", timeType);
        }

        JsonObject extensionJson = tr.getParams();
        if (JsonUtil.hasKey(extensionJson, "level")) {
            params.addProperty("level", JsonUtil.getElement(extensionJson, "level").getAsString());
        }

        if (JsonUtil.hasKey(extensionJson,"userId")) {
            params.addProperty("userId", JsonUtil.getElement(extensionJson,"userId").getAsString());
        }

        String json = params.toString();
        // The row must have at least one column, because its first cell names the report.
        openReport(mTitle, title.get(0), mMessageType, mGroupNumber, json, true);
    }

    /**
     * 跳转到一个网页
     *
     * @param tr
     */
    protected void openUrl(ReportResp.TableData.TableRow2 tr) {
        // Unlike openWebPage, the URL is used exactly as given, without resolving it against the
        // API base. A row with an empty URL does nothing.
        if (tr == null) {
            return;
        }

        List<String> titles = tr.getColumns();
        String title = (titles == null || titles.isEmpty() ? null : titles.get(0));
        String url = tr.getUrl();

        if (StringUtil.isEmpty(url)) {
            return;
        }

        Intent wIntent = ViewWebPage.newIntent(getActivity(), StringUtil.nullToEmpty(title), url);
        ViewWebPage.putTakeToken(wIntent);
        ViewWebPage.putGroupNumber(wIntent, mGroupNumber);
        ViewWebPage.putGroupInfo(wIntent, mGroupId, mGroupNumber, mGroupName, mGroupType, mMessageType);
        startActivity(wIntent);
    }

    @Override
    public void onResponse(Response response) {
        // Request 1034 handles a single-message fetch. With code 1, a message that has an id and
        // html content other than "d" is opened, provided the stored group id and message id are
        // set. Otherwise the deleted-message toast is shown. Other result codes go to the generic
        // response message.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1034) {
            //获取消息
            MessageResp resp = (MessageResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                Message msg = resp.getMessage();
                if (msg != null) {
                    String htmlContent = msg.getHtmlContent();
                    Long rawId = msg.getId();
                    if (!"d".equals(htmlContent) && rawId != null) {
                        if (!StringUtil.isEmpty(mGroupId) && !StringUtil.isEmpty(msgId)) {
                            openViewMessage(mGroupId, msgId);
                        }
                        return;
                    }
                }
                showLongToast(R.string.notify_list_parent_msg_deleted);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }

        } else if (requestId == 10496) {
            //读取表格结果
            progressBar.setVisibility(View.GONE);
            ReportResp data = (ReportResp) response.getData();
            if (data != null && data.getCode() == 1) {
                reportResult = data.getTable();
                if (reportResult == null) {
                    return;
                }
                bindResult(reportResult);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.onResponse(response);
        }
    }

    /**
     * 获取消息
     * @param msgId
     */
    protected void loadMessage(String msgId) {
        // The message manager is obtained with the application context, and this fragment is
        // passed as the listener.
        MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
        messageManager.getMessageById2(msgId,mGroupNumber,getCurrentUserId(),this);
    }


    /**
     * 读取数据表格
     */
    protected void loadTable(String tabJson) {
        // Skips the request when the argument JSON is empty or a table is already bound. For
        // example, {"type":"t","startDate":"s","timeType":"m"} becomes a map without "type" that
        // has templetId when a template is set, plus fromUserId. startDate is recorded as s,
        // timeType as m and endDate as null. For 1150 the cached parent id is also added when
        // known.
        if (StringUtil.isEmpty(tabJson) || loaded) {
            return;
        }

        //json 转换成 map
        Map<String, String> params = Utility.jsonToMap(tabJson);
        if (!StringUtil.isEmpty(mTemplateId)) {
            params.put("templetId", mTemplateId);
        }

        if (params.containsKey("type")) {
            params.remove("type");
        }

        params.put("fromUserId", getCurrentUserId());
        startDate = params.get("startDate");
        endDate = params.get("endDate");
        timeType = params.get("timeType");

        if (reportRequestManager == null) {
            reportRequestManager = new SummaryLogic(getActivity().getApplicationContext());
        }

        if ("1150".equals(mMessageType)) {
            checkLazyLoad();
            if (StringUtil.isNotEmpty(parentId)) {
                params.put("parentId", parentId);
            }
        }

        reportRequestManager.loadNewSummaryReportByGroup(getCurrentUserId(), mGroupNumber, mMessageType, params, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // A new activity always starts unloaded, so the next lazyLoad fetches the table again.
        loaded = false;
        if (getArguments().getBoolean("school_has_bind_course")) {
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // These two keys are not autowired fields, so they are read here by hand. time_desc is not
        // set by newInstance.
        timeDesc = args.getString("time_desc");
        appName = args.getString("app_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null isNeedTitle throws here when it is unboxed.
        if (!isNeedTitle) {
            Utility.hideTitleBar(view, getActivity());
        } else {
            UIAction.setTitleText(this, mTitle);
        }

        // The views must exist before any response arrives, because bindResult and onResponse use
        // them without null checks.
        spreadSheet = (SpreadSheet) view.findViewById(R.id.comm_table);
        dateView = (TextView) view.findViewById(R.id.tv_date);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    @Override
    protected int popFragment() {
        return R.layout.comm_tables;
    }

    @Override
    protected void lazyLoad() {
        // The "text" argument holds the request JSON that loadTable turns into parameters.
        loadTable(mText);
    }
}
