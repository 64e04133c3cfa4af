/*
 * Lets a user choose which child an evaluation is about, on top of the shared
 * PublishEvaluateFragment publishing screen. When the "grade_id" argument is "evaluation_student",
 * the picker row is hidden and the selection comes from the current user's latest local member
 * record. Otherwise a cached relation response is shown first, then a child-group request is sent
 * with that cache's timestamp. A successful response with request id 283 replaces the selection.
 * Tapping the row opens a child picker preset with the current user ids, and its JSON result
 * replaces relationList. onViewCreated has to run before onActivityCreated, because both selection
 * paths write to mSelectedName.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import app.evaluation.teacher.PublishEvaluateFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishChildEvaluateFragment")
public class PublishChildEvaluateFragment extends PublishEvaluateFragment {

    /**
     * Value text of the key/value row. It shows the selected names joined with "、", or is empty
     * when nothing is selected.
     */
    private TextView mSelectedName;

    /**
     * Row that opens the child picker. It is hidden in student mode, so there the selection cannot
     * be changed.
     */
    private View mSelectItem;

    /**
     * Read from the arguments in onActivityCreated. The value "evaluation_student" switches to
     * student mode, and any other value, including a missing key, gives the parent mode.
     */
    private String mGradeId;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_child_evaluate;
    }

    /**
     * Replaces the selection with at most the first relation of the response. An empty or missing
     * list clears the label. If the first entry is null, the method returns with relationList
     * already emptied, the label unchanged and buildSelectedUsersText not called.
     */
    protected void showRelations(GroupResp resp) {
        List<GroupRelationInfo> r = resp.getRelations();
        // relationList is inherited and may not exist yet on the first call, so it is created here
        // before being cleared.
        if (relationList == null) {
            relationList = new ArrayList<GroupRelationInfo>();
        }
        relationList.clear();
        if (r == null || r.isEmpty()) {
            mSelectedName.setText("");
        } else {
            GroupRelationInfo p = r.get(0);
            if (p == null) {
                return;
            }
            relationList.add(p);
            mSelectedName.setText(StringUtils.nullToEmpty(p.getName()));
            buildSelectedUsersText();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses can arrive after the fragment is detached. Returning here keeps the code from
        // touching views or the activity with no host.
        if (!isAdded()) {
            return;
        }
        int id = response.getRequestInfo().getRequestId();
        switch (id) {
            // Only a response with code 1 changes the selection. A failed or empty response leaves
            // the cached selection on screen.
            case 283: {
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    showRelations(r);
                }
                break;
            }
            default:
                super.onRequestResponse(response);
        }
    }

    @Override
    protected String showKeyboard() {
        // Student mode returns null here. Every other mode returns the "parentEvaluation" key for
        // the base class to use.
        if ("evaluation_student".equals(mGradeId)) {
            return null;
        } else {
            return "parentEvaluation";
        }
    }

    /**
     * Fixed switches for the base editor: full editor mode is on, the visibility range is hidden,
     * and the local check is skipped.
     */
    @Override
    protected boolean isFullEditorMode() {
        return true;
    }

    @Override
    protected boolean isVisualRangeShown() {
        return false;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment needs arguments. A missing "grade_id" yields null, which takes the parent
        // branch.
        mGradeId = getArguments().getString("grade_id");
        if ("evaluation_student".equals(mGradeId)) {
            mSelectItem.setVisibility(View.GONE);
            // The current user id is passed as both user arguments, so the lookup finds the user's
            // own latest record in groupNumber2.
            ContentQueries.GroupMember g = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber2,
                    getCurrentUserId(), getCurrentUserId());
            // An empty GroupResp is still passed on when no member is found, so showRelations
            // clears the label instead of leaving it blank or stale.
            GroupResp resp = new GroupResp();
            if (g != null) {
                List<GroupRelationInfo> l = new ArrayList<GroupRelationInfo>();
                GroupRelationInfo ri = new GroupRelationInfo();
                ri.setUserId(g.getPersonId());
                ri.setName(g.getName());
                ri.setAvatar(g.getAvatar());
                ri.setUserType(g.getUserType());
                l.add(ri);
                resp.setRelations(l);

            }
            showRelations(resp);
        } else {
            // The cache is keyed by the user, the "group_child" type and groupNumber2, and it is
            // read synchronously before the request.
            String key = GroupManager.buildGroupFileKey(getCurrentUserId(), "group_child", groupNumber2, null);
            GroupResp r = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, GroupResp.class);
            // ts stays 0 when there is no usable cache or its timestamp is null. For example, a
            // cache with code 1 and ts null is still shown but sends 0.
            Long ts = 0L;
            if (r != null && r.getCode() == 1) {
                ts = r.getTs() == null ? 0L : r.getTs();
                showRelations(r);
            }
            // The request is sent whether or not the cache was shown. ensureHandler runs first,
            // before it is issued.
            ensureHandler();
            GroupManager m = new GroupManager(getActivity().getApplicationContext());
            m.getChildGroups(getCurrentUserId(), groupNumber2, "group_child", true, ts, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // A cancelled result or one with no data goes to the base class, even for request code 1.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Request code 1 is the child picker started in onClick. Its "text" result is a JSON
            // list that replaces relationList wholesale. An empty result keeps the previous
            // selection.
            if (requestCode == 1) {
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                relationList = GsonUtil.getGson().fromJson(json, new TypeToken<List<GroupRelationInfo>>() {
                }.getType());
                if (relationList == null || relationList.isEmpty()) {
                    mSelectedName.setText("");
                } else {
                    // Builds the label from the picked names, for example "A、B、", then drops the
                    // trailing separator to give "A、B".
                    StringBuilder sb = new StringBuilder();
                    for (GroupRelationInfo p : relationList) {
                        sb.append(p.getName()).append("、");
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    mSelectedName.setText(sb.toString());
                    buildSelectedUsersText();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.item: {
                // userIds stays null when nothing is selected, so the picker receives null rather
                // than an empty list.
                ArrayList<String> userIds = null;
                if (relationList != null && !relationList.isEmpty()) {
                    userIds = new ArrayList<String>();
                    for (GroupRelationInfo p : relationList) {
                        userIds.add(p.getUserId());
                    }
                }
                Intent intent = NormalActivity.getSelectChildIntent(getActivity(), groupId, groupNumber2, groupName2, userIds);
                intent.putExtra("is_first", false);
                // Request code 1 is the value handled by the child branch of onActivityResult.
                startActivityForResult(intent, 1);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key/value row shows the encourage title and the selection, while the base layout's
        // footer, text wrapper and editor are all hidden.
        TextView keyText = (TextView) view.findViewById(R.id.key);
        keyText.setText(getString(R.string.encourage_title));
        mSelectedName = (TextView) view.findViewById(R.id.value);

        mSelectItem = view.findViewById(R.id.item);
        // Clicks on the row reach the R.id.item case of onClick.
        mSelectItem.setOnClickListener(this);
        View footer = view.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);
        View wrapper = view.findViewById(R.id.text_wrapper);
        wrapper.setVisibility(View.GONE);
        TextView editor = getEditor();
        editor.setVisibility(View.GONE);
    }
}
