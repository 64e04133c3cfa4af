/*
 * Shows a group's approval summary. On start it draws any cached ApprovalResp and then requests a
 * fresh one; a successful response with id 9728 redraws the container. Type "3" summaries become
 * ApprovalSummaryView blocks and the others become key/value rows. Taps and the title button open
 * SearchMessage with search type 14 or 2, or the approval list, passing the group fields read from
 * the arguments. A default-person entry is shown only to admins of groups whose type is not "5".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ApprovalSummaryView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

@FragmentName("ApprovalManagerFragment")
public class ApprovalManagerFragment extends BaseFragment implements View.OnClickListener, ApprovalSummaryView.SummaryItemListener {

    private String groupId;

    private String groupNumber;

    private String groupType;

    private String groupName;

    /**
     * Cleared and rebuilt on every showApproval call.
     */
    private LinearLayout summaryContainer;

    private String messageType;
    private View defaultPersonView;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.approval_manager, container, false);
    }

    /**
     * getArguments() must be non-null; each value is read unconditionally, so an absent key gives
     * null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupType = arguments.getString("group_type");
        groupName = arguments.getString("group_name");
        messageType = arguments.getString("message_type");
    }

    /**
     * Last key/value row added; a summary block added after it switches that row to the no-divider
     * background.
     */
    private View lastPrefView;

    /**
     * Adds a summary block with the pref_item_margin_v top margin. Because the block follows the
     * previous key/value row, that row's divider is removed.
     */
    private void addSummaryItem(ApprovalResp.ApprovalSummary summary, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.approval_summary_view, summaryContainer, false);
        ApprovalSummaryView item = (ApprovalSummaryView) view.findViewById(R.id.summary);
        Resources r = getResources();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = r.getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        item.setLayoutParams(lp);
        item.setSummary(summary, groupType, this);
        summaryContainer.addView(view);

        if (lastPrefView != null) {
            UIAction.setBackgroundKeepPadding(lastPrefView, R.drawable.bg_pref_item_divider_none);
        }
    }

    /**
     * Groups of type "5" get pref_item rows without a click listener; others get pref_item_a rows
     * that reach onClick through R.id.item. The flag is true only for the list's last summary and
     * removes its divider.
     */
    private void addPrefItem(ApprovalResp.ApprovalSummary summary, String groupType,
                             LayoutInflater inflater,boolean l) {
        View view = inflater.inflate(("5".equals(groupType) ? R.layout.pref_item : R.layout.pref_item_a), summaryContainer, false);

        View contentLayout = view.findViewById(R.id.item);
        TextView keyView = (TextView) view.findViewById(R.id.key);
        TextView v = (TextView) view.findViewById(R.id.value);

        keyView.setText(StringUtils.nullToEmpty(summary.getTitle()));
        v.setText(summary.getCount() == null ? "" : String.valueOf(summary.getCount()));

        contentLayout.setTag(summary);
        if (!"5".equals(groupType)) {
           contentLayout.setOnClickListener(this);
        }

        if (l) {
            UIAction.setBackgroundKeepPadding(contentLayout, R.drawable.bg_pref_item_divider_none);
        }

        lastPrefView = contentLayout;

        summaryContainer.addView(view);
    }


    private void showApproval(ApprovalResp response) {
        // Clearing first keeps the cached draw and the network draw from stacking rows.
        summaryContainer.removeAllViews();
        List<ApprovalResp.ApprovalSummary> summaries = response.getDatas();
        if (summaries == null || summaries.isEmpty()) {
          return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // i counts from 1, so i == size marks the last summary. Example: with 3 summaries only the
        // third gets the flag.
        int i = 1;
        for (ApprovalResp.ApprovalSummary summary : summaries) {
            String type = summary.getType();
            if ("3".equals(type)) {
                addSummaryItem(summary, inflater);
            } else {
                addPrefItem(summary, groupType, inflater, i == summaries.size());
            }
            i++;
        }
    }

    /**
     * Called from a summary block's item: opens a type 14 search narrowed to the given class, with
     * the category added only when the item has one.
     */
    @Override
    public void onItemClick(ApprovalResp.ApprovalItem item, String classId, String className, String gNumber) {
        SearchMessageFragment.SearchOptions sp = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        sp.setSearchType(14);
        sp.setMessageType(messageType);
        sp.setTitle(item.getTitle());
        sp.setClassId(classId);
        sp.setClassName(className);
        sp.setClassGroupNumber(gNumber);
        if (item.getCategoryId() != null) {
            sp.setCategory(String.valueOf(item.getCategoryId()));
        }
        startActivity(SearchMessage.createIntentWithOptions(getActivity(), sp));
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int action = response.getRequestInfo().getRequestId();
        if (action == 9728) {
            ApprovalResp approvalResp = (ApprovalResp) response.getData();
            if (approvalResp != null && approvalResp.getCode() == 1) {
                showApproval(approvalResp);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached data is drawn first for an immediate screen; the request below then replaces it
        // through handleResponse.
        final String userId = getCurrentUserId();
        String key = ApprovalLogic.buildApprovalFileKey(userId, groupNumber, (String) null, (String) null);
        ApprovalResp resp = Utility.readCacheFile(getActivity(), userId, key, ApprovalResp.class);
        if (resp != null && resp.getCode() == 1) {
            showApproval(resp);
        }

        ensureHandler();
        new ApprovalLogic(getActivity().getApplicationContext())
                .getApprovalManagerList(userId, groupNumber, true, new WeakRefResponseListener(this));

        // defaultPersonView was found in onViewCreated, which runs before this method.
        boolean b = ContentQueries.GroupMember.isAdmin(getActivity(), groupNumber, userId, userId);
        if (!"5".equals(groupType) && b) {
            defaultPersonView.setVisibility(View.VISIBLE);
        } else {
            defaultPersonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            SearchMessageFragment.SearchOptions sp = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            sp.setSearchType(2);
            sp.setMessageType(messageType);
            Intent intent = SearchMessage.createIntentWithOptions(getActivity(), sp);
            startActivity(intent);
        } else if (id == R.id.item) {
            ApprovalResp.ApprovalSummary summary = (ApprovalResp.ApprovalSummary) v.getTag();
            if (summary == null) {
                return;
            }

            String type = summary.getType();
            Intent intent;
            // Types "1" and "2" open a type 14 search filtered by the summary's title and status;
            // any other type opens the approval list with the summary serialized by toJson3.
            if ("1".equals(type) || "2".equals(type)) {
                SearchMessageFragment.SearchOptions sp = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                sp.setSearchType(14);
                sp.setMessageType(messageType);
                sp.setTitle(summary.getTitle());
                sp.setStatus(summary.getStatus());
                intent = SearchMessage.createIntentWithOptions(getActivity(), sp);
            } else {
                intent = NormalActivity.approvalList(getActivity(), groupId, groupNumber, groupName, groupType, messageType, summary.toJson3());
            }
            startActivity(intent);
        }else if(id == R.id.approval_default_person_item){
            Intent intent = NormalActivity.approvalDefaultPerson(getActivity(), groupId, groupNumber, groupName, groupType,
                    messageType);
            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.approval_manager_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Type "5" groups get no right title button, so the type 2 search in onClick is reachable
        // only for other groups.
        if (!"5".equals(groupType)) {
            UIAction.setRightTitleButton(view, R.string.evaluate_list, this);
        }
        defaultPersonView = view.findViewById(R.id.approval_default_person_item);
        defaultPersonView.setOnClickListener(this);
        summaryContainer = (LinearLayout) view.findViewById(R.id.root_view);
    }
}
