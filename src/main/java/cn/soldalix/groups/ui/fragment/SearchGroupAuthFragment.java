/*
 * Lets the user type a keyword and look up the entity their group should be authenticated against,
 * then continues to the group-auth screen with the result. select_type 0 picks the school wording
 * for the title, hint and empty-input tip; any other value picks the company wording. onCreate
 * reads the group identifiers and the select type from the arguments, and onViewCreated fills in
 * the texts. onClick sends the lookup, onResponse opens the next screen with request code 1, and
 * onActivityResult closes this screen when that screen reports success.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("SearchGroupAuthFragment")
public class SearchGroupAuthFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton searchButton;
    private EditText searchEdit;
    private String groupId;
    private String groupName;
    private String groupNumber;
    /**
     * Read once in onCreate with a default of 0; each of the three text getters branches on it.
     */
    private int selectType;

    private String getSearchTitle() {
        return getString(selectType == 0 ? R.string.search_school_title : R.string.search_company_title);
    }

    private String getSearchHint() {
        return getString(selectType == 0 ? R.string.search_school_hint : R.string.search_company_hint);
    }

    private String getSearchTip() {
        return getString(selectType == 0 ? R.string.search_school_tip : R.string.search_company_tip);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_group_auth, container, false);
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getString or getActivity would
        // no longer work, so they are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 266 is handled here; every other id goes to the base class.
        if (requestId == 266) {
            dismissProgress();
            SchoolResponse resp = (SchoolResponse) response.getData();
            // A null body or any code other than 1 shows the response message and stops. The
            // progress dialog has already been dismissed above either way.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            SchoolResponse.School info = resp.getSchool();
            // Without a school object no next screen is opened, and no message is shown.
            if (info == null) {
                return;
            }
            Intent intent = NormalActivity.newGroupAuthIntent(getActivity(), groupId, groupNumber, groupName, selectType, info);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // This screen finishes only when request code 1 returns RESULT_OK with a non-null Intent.
        // It passes back an empty Intent, so the caller learns only that the step succeeded, not
        // which entity was chosen. Every other combination goes to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int viewId = requestCode;
                if (viewId == 1) {
                    setResultAndFinish(new Intent());
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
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
        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
            return;
        }

        if (viewId == R.id.img_btn) {
            // Whitespace-only input is empty after trim, so it shows the type-specific tip and
            // sends no request.
            String keyWord = searchEdit.getText().toString().trim();
            if (StringUtils.isEmpty(keyWord)) {
                showShortToast(getSearchTip());
                return;
            }

            showProgressDialog(R.string.add_group_entry_searching, true);
            ensureHandler();

            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            // The trimmed keyword is sent with the current user id and 0L. The listener wraps this
            // fragment, whose onResponse handles request 266.
            manager.getSchoolInfoByGroupId(keyWord, getCurrentUserId(), 0L, "school_info",
                    false, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        // A missing select_type gives 0. onViewCreated runs after onCreate and relies on this
        // value for its texts.
        selectType = args.getInt("select_type", 0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchEdit = (EditText) view.findViewById(R.id.text);

        UIAction.setTitleText(this, getSearchTitle());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        searchEdit.setHint(getSearchHint());
        // A missing group name gives an empty subtitle rather than null.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        searchButton = (ImageButton) view.findViewById(R.id.img_btn);
        searchButton.setOnClickListener(this);
        searchButton.setImageResource(R.drawable.ic_search_now);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.search), R.drawable.bg_pref_item_divider_none);
    }

}
