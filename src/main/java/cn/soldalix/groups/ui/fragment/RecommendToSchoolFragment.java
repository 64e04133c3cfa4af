/*
 * Lists the categories of a group and recommends the message from the "msg_id" argument to the
 * category the user taps. loadCategories shows the cached category response first, then asks for
 * fresh data with the cached timestamp. A tap calls submitCategory, which shows progress and sends
 * the recommendation. onResponse handles request id 1056 by dismissing progress and then finishing
 * on code 1 or showing the response message otherwise; other replies go to the superclass.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 推荐到校
 */

@FragmentName("RecommendToSchoolFragment")
public class RecommendToSchoolFragment extends ListBaseFragment2 {


    /**
     * Stays null when there are no arguments, and is passed as it is to recommendMessage.
     */
    private String messageId;

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item;
    }

    @Override
    protected int finishActivity() {
        return R.string.card_message_list_recommend_to_school;
    }


    /**
     * 提交所选择的单个栏目标识符
     */
    private void submitCategory(CategoryResp.Category e) {
        // The progress shown here is dismissed in onResponse when the reply with request id 1056
        // arrives.
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
        mm.recommendMessage(null, messageId, "2", e.getId(), getCurrentUserId(),
                new WeakRefResponseListener(this));
    }


    @Override
    protected void loadCategories(String groupNumber) {
        // The cache file name uses only the user id and group number, with every other part null.
        String cacheFileName = CategoryRequestManager.buildFileName(getCurrentUserId(),
                groupNumber, null, null, null, null, null, null);
        CategoryResp cate = Utility.readCacheFile(getActivity(), getCurrentUserId(), cacheFileName, CategoryResp.class);
        // The timestamp is 0 when there is no cache or it has no timestamp; cached categories are
        // shown at once, before the request.
        long cacheTs = 0L;
        if (null != cate) {
            if (cate.getTs() != null) {
                cacheTs = cate.getTs();
            }
            showCategories(cate);
        }

        ensureHandler();
        CategoryRequestManager mm = new CategoryRequestManager(getActivity().getApplicationContext());
        mm.getSchoolColumnCategory(getCurrentUserId(), cacheTs, groupNumber, true, new WeakRefResponseListener(this));
    }


    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 1056) {
            super.onResponse(response);
        } else {
            dismissProgress();
            BaseResp data = (BaseResp) response.getData();
            if (data != null && data.getCode() == 1) {
                showShortToast(R.string.action_successful);
                setResultAndFinish((Intent) null);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            messageId = arg.getString("msg_id");
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A null item or a category without an id is ignored; the cast expects the list to hold
        // CategoryResp.Category items.
        Object obj = parent.getItemAtPosition(position);
        if (obj != null) {
            CategoryResp.Category e = (CategoryResp.Category) obj;
            if (e.getId() != null) {
                submitCategory(e);
            }
        }
    }
}
