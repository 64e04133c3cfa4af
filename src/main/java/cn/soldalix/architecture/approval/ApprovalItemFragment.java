/*
 * Lists a group's approval categories, showing a cached copy first and then refreshing from the
 * server through request 1310, with both paths feeding applyResponse. onCreate reads group type,
 * id, number, name and the is_new flag from the arguments, and onActivityCreated uses them to add
 * the header, footer and selector helper before loading. The is_new flag switches the mode: when
 * true, tapping a row or the custom footer opens an edit screen under request code 24576, and an
 * OK result reloads the list. When false, tapping a row returns the category as JSON under "text"
 * and finishes. Subclasses reuse loadApprovers and the group fields.
 */
package cn.soldalix.architecture.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.fragment.BaseListFragment2;
import cn.soldalix.groups.ui.view.ApprovalSignSettingView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ApprovalItemFragment")
public class ApprovalItemFragment extends BaseListFragment2<CategoryResp.Category> {
    /**
     * Created only in new mode and unregistered in onDestroyView; it stays null otherwise.
     */
    private RemindDataReceiver selectorHelper;

    public  String groupName;
    public  String groupId;
    public String groupNumber;
    private String groupType;

    private CategoryRequestManager requestLogic;

    /**
     * onCreate overwrites this from the is_new argument, which also defaults to true when the
     * argument is absent.
     */
    private boolean isNew =true;

    /**
     * Both cached and fetched responses pass through here. An empty list clears the rows.
     */
    private void applyResponse(CategoryResp response) {
        List<CategoryResp.Category> list = response.approveFroms;
        if (Utility.isEmpty(list)) {
            list = new ArrayList<CategoryResp.Category>();
        }

        // Rows are replaced rather than appended, so a fetched response fully overrides the cached
        // one.
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    protected void loadApprovers() {
        if (requestLogic == null) {
            // Built once from the application context and reused on later reloads.
            requestLogic = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        requestLogic.getApprovalForm(groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }


    @Override
    protected String getItemTitle(CategoryResp.Category item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    @Override
    protected String getItemValue(CategoryResp.Category item) {
        // Null means no value text; subclasses override this to fill it.
        return null;
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped, since showing messages or
        // updating rows then needs an attached activity.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if(requestId == 1310) {
            CategoryResp resp = (CategoryResp) response.getData();
            // A null body or any code other than 1 shows the server message and leaves the current
            // rows, cached or earlier, untouched.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            applyResponse(resp);
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this,R.string.group_switch_title);

        // The header settings view and the selector helper are wired only in new mode; the helper
        // is keyed by the value looked up from the group number.
        if (isNew) {
            ApprovalSignSettingView setting = new ApprovalSignSettingView(getActivity());
            String cacheKey = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
            selectorHelper = new RemindDataReceiver(this, getActivity(), cacheKey, "1001", getCurrentUserId());
            selectorHelper.attachGroup(listView, -1);
            listView.addHeaderView(setting);
            setting.bindGroup("1001", groupNumber);
        }

        // The footer receives this fragment as its listener, so its clicks arrive in onClick.
        if ("5".equals(groupType) || isNew) {
            Utility.addCourseCategoryFooter(getActivity(), listView, this);
        }

        // The cache file name is built from the user and group number only; cached rows show at
        // once, and loadApprovers replaces them when the server replies.
        String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, null, null, null, null, null, null);
        CategoryResp cacheResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        if (cacheResp != null) {
            applyResponse(cacheResp);
        }
        ensureHandler();
        loadApprovers();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only an OK result for the edit request reloads; everything else, cancels included,
            // goes to the base class.
            if (requestCode == 24576) {
                loadApprovers();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_id:
                // Passes no category, unlike row taps, which pass the tapped item.
                startActivityForResult(NormalActivity.newApprovalItemEditIntent((Context) getActivity(), (CategoryResp.Category) null, groupNumber), 24576);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // The arguments bundle must be present; a fragment created without one throws here.
        groupType = bundle.getString("group_type");
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        isNew = bundle.getBoolean("is_new", true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (selectorHelper != null) {
            // The helper is null when not in new mode, hence the check.
            selectorHelper.unregister();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        if (!isNew) {
            Intent data = new Intent();
            data.putExtra("text", item.toJson());
            setResultAndFinish(data);
            return;
        }

        startActivityForResult(NormalActivity.newApprovalItemEditIntent(getActivity(),item, groupNumber), 24576);
    }


    @Override
    protected int getItemLayoutRes() {
        // Selection mode uses the plain pref_item layout; new mode keeps the base layout.
        if(!isNew){
           return R.layout.pref_item;
        } else {
            return super.getItemLayoutRes();
        }
    }

    @Override
    protected PrefItemAdapter2 <CategoryResp.Category> getAdapter() {
        if (adapter == null) {
            // Built once with the layout chosen by mode, so is_new must already be set from
            // onCreate when this first runs.
            adapter = new PrefItemAdapter2<CategoryResp.Category>(getActivity(), getItemLayoutRes(), true);
            adapter.setSource(new ItemTextProvider());
        }
        return adapter;
    }


}
