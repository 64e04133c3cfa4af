/*
 * Lists a group's document approval types and lets the user assign default approver persons to
 * each. onPostActivityCreated sets the cache key and shows any cached list. onActivityCreated
 * registers the selector helper and starts request 9734, whose reply replaces the rows. Tapping a
 * type opens a person picker given that type's current users; the picked persons are tagged with
 * the type's id and saved, and reply 9737 reloads the list. Group id, name and number come from
 * the arguments and fill a parameter object that is built once for the picker.
 */
package cn.soldalix.architecture.approval;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

/**
 * 设置默认文审
 * 
 */
@FragmentName("SetDocumentGroupDefaultHandlerFragment")
public class SetDocumentGroupDefaultHandlerFragment extends KvRecycleViewFragment<ApprovalListResp.ApprovalItem> {

    /**
     * 群组Id
     */
    @SimpleAutowire("group_id")
    String mGroupId;

    /**
     * 群组名称
     */
    @SimpleAutowire("group_name")
    String mGroupName;

    /**
     * 群内编号
     */
    @SimpleAutowire("group_number")
    String mGroupNumber;

    /**
     * Set in onPostActivityCreated and passed to the selector helper, the load request and the
     * cache lookup.
     */
    private String cacheKey;

    private RemindDataReceiver selectorHelper;
    /**
     * Separate instances are used for loading and saving; the save one is created lazily on the
     * first save.
     */
    private ApprovalLogic loadLogic;
    private ApprovalLogic saveLogic;

    private ParameterEntity parameterEntity;
    /**
     * Id of the most recently tapped type. The picker callback stamps it on every returned person,
     * so it reflects the latest tap when the result arrives.
     */
    private Long categoryId;

    public static Intent newIntent(Context context, String groupId, String groupName, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SetDocumentGroupDefaultHandlerFragment.class);
        ArgumentInjector.injectIntent(intent, SetDocumentGroupDefaultHandlerFragment.class, groupId, groupName, groupNumber);
        return intent;
    }

    private void showItems(List<ApprovalListResp.ApprovalItem> approvalItems) {
        // A null or empty list keeps the current rows rather than clearing them, so an empty reply
        // leaves cached rows showing.
        if (Utility.isNotEmpty(approvalItems)) {
            adapter.setNewData(approvalItems);
        }
    }

    protected void loadData() {
        loadLogic.getDocumentType(getCurrentUserId(),cacheKey,mGroupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, ApprovalListResp.ApprovalItem item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.name);
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // 9734 carries the type list and replaces the rows.
        if (requestId == 9734) {
            showItems(((ApprovalListResp) response.getData()).items);
            return;
        }

        // 9737 hides the progress loader and refetches the list.
        if (requestId == 9737) {
            dismissProgress();
            loadData();
            return;
        }

        super.onRequestResponse(response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.exam_score_grade_set);

        loadLogic = new ApprovalLogic(getActivity().getApplicationContext());
        selectorHelper = new RemindDataReceiver(this, getActivity(), cacheKey, "1248", getCurrentUserId());
        selectorHelper.attachGroup(recyclerView, 0);
        ensureHandler();
        loadData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (selectorHelper != null) {
            // Unregistered in onDestroy, so it stays registered while the view is gone but the
            // fragment still lives.
            selectorHelper.unregister();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        ApprovalListResp.ApprovalItem item = (ApprovalListResp.ApprovalItem) adapter.getItem(position);
        // The type's current users go to the picker as JSON in the intent.
        List<GroupRelationInfo> items = item.users;

            // Built from the argument fields on the first tap and reused for later taps.
            if (parameterEntity == null) {
                parameterEntity = ParameterEntity.builder()
                        .groupId(mGroupId)
                        .groupName(mGroupName)
                        .groupNumber(mGroupNumber)
                        .build();
            }

        categoryId = item.id;
            startActivityWithCallback(
                    AbsSelectApprovalPerFragment.newIntent(getActivity(),parameterEntity, GsonUtil.getGson().toJson(items), SelectDocumentApprovalPerFragment.class), 11, new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent intent) {
                            // An empty result string or an empty parsed list stops here, before
                            // any save is sent.
                            String json = intent.getStringExtra("text");
                            if (StringUtils.isEmpty(json)) {
                                return;
                            }

                            List<GroupRelationInfo> items = Utility.parseArrayList(json, GroupRelationInfo.class);
                            if (Utility.isEmpty(items)) {
                                return;
                            }
                            showLoadingWithId(R.string.please_wait, false);

                            if (saveLogic == null) {
                                saveLogic = new ApprovalLogic(getActivity().getApplicationContext());
                            }
                            // Every returned person is stamped with categoryId, so tapping type 7
                            // saves each picked user with categoryId 7.
                            for (GroupRelationInfo info : items) {
                                info.categoryId = categoryId;
                            }
                            // Only the users field is filled; the save request carries the
                            // persons, each holding its type id.
                            ApprovalListResp.ApprovalItem param = new ApprovalListResp.ApprovalItem();
                            param.users = items;
                            ensureHandler();
                            saveLogic.addDocumentApprovers(param, new WeakRefResponseListener(SetDocumentGroupDefaultHandlerFragment.this));
                        }
                    });
    }
    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache key derives from the user and group number; cached items show at once, and
        // request 9734 replaces them later.
        cacheKey = Utility.getMediaTitle(getActivity(), getCurrentUserId(), mGroupNumber);
        ApprovalListResp cachedResponse = Utility.readCache(getActivity(), getCurrentUserId(), ApprovalListResp.class,
                getCurrentUserId(), "1248", cacheKey, mGroupNumber);
        if (cachedResponse != null) {
            showItems(cachedResponse.items);
        }
    }
}
