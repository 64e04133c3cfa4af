/*
 * Lists the people assigned to one dormitory and lets the user remove them or add more. The
 * dormitory id, names, school and category arrive as autowired intent arguments. onActivityCreated
 * creates the DormitoryManager, requests the list and adds an add-member footer, while
 * onPostActivityCreated shows a cached list first. Removing a member, or returning from the add
 * screen, reloads the list and sets needRefresh. With needRefresh set, the back button finishes
 * with a result instead of the default behaviour.
 */
package cn.soldalix.architecture.dormitory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormitoryManager;
import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 宿舍楼 教师或学生列表
 */

@FragmentName("PersonsInDormitoryFragment")
public class PersonsInDormitoryFragment extends BaseListFragment<DormitoryData.DormitoryUser> {
    /**
     * The dormitory id is used for the list request, the cache key and the add screen.
     */
    @SimpleAutowire("placeId")
    Integer dormitoryId;
    //宿舍楼 name
    @SimpleAutowire("place_name")
    String floorName;
    /**
     * The school id is only passed on to the add screen.
     */
    @SimpleAutowire("school_id")
    Integer schooId;
    //宿舍 name
    @SimpleAutowire("area_name")
    String name;
    //宿舍/班级 分类 ID
    @SimpleAutowire("appCategoryId")
    Integer cid;

    /**
     * Created in onActivityCreated. loadData and the remove request both use it, so neither may
     * run before that point.
     */
    private DormitoryManager requestManager;
    /**
     * Set once the member list has been changed from this screen; nothing here resets it.
     */
    private boolean needRefresh;

    /**
     * Hands the category, dormitory id, school id and both names to ArgumentInjector together with
     * this class.
     */
    public static Intent createIntent(Context context, Integer categoryId, Integer id, Integer schooId, String floorName, String name) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PersonsInDormitoryFragment.class);
        ArgumentInjector.injectIntent(intent, PersonsInDormitoryFragment.class, categoryId, id, schooId, floorName, name);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.praxis_rank_item;
    }

    /**
     * Fetches the members of dormitoryId. It runs on start, after a removal and after the add
     * screen returns.
     */
    protected void loadData() {
        requestManager.getUsersInDormitory(getCurrentUserId(), dormitoryId, new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, DormitoryData.DormitoryUser item) {
        super.convertItem(holder, item);

        holder.setText(R.id.key, item.name);
        holder.setText(R.id.value, item.groupName);
        ImageLoader.loadAvatar(getActivity(), item.avatar, (ImageView) holder.getView(R.id.icon));
        // The arrow becomes a remove button. The row's user is stored as a tag keyed by
        // R.id.arrow, and onClick reads it back from the clicked view.
        ImageView action = (ImageView) holder.getView(R.id.arrow);
        action.setImageResource(R.drawable.item_close);
        action.setOnClickListener(this);
        action.setTag(R.id.arrow, item);
    }

    @Override
    protected void onLeftButtonClicked(View v, int rId) {
        // After a change, back finishes with an empty result intent so the opener is told the list
        // changed; otherwise the base class handles it.
        if (needRefresh) {
            setResultAndFinish(new Intent());
            return;
        }
        super.onLeftButtonClicked(v, rId);
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // 36866 ends the removal started in onClick: the progress shown there is closed and
            // the list is fetched again.
            case 36866:
                dismissProgress();
                loadData();
                break;
            // 36867 carries the member list; the cache lookup in onPostActivityCreated uses the
            // same id.
            case 36867:
                DormitoryData t = (DormitoryData) response.getData();
                showDormitoryUsers(t);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    private void showDormitoryUsers(DormitoryData t) {

        List<DormitoryData.DormitoryUser> dormitoryUsers = t.dormitoryUserRelations;
        // The received list replaces the adapter's data as a whole.
        adapter.setNewData(dormitoryUsers);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.arrow) {
            DormitoryData.DormitoryUser user = (DormitoryData.DormitoryUser) v.getTag(R.id.arrow);
            // Without a tagged user there is nothing to remove, so no request and no progress are
            // started.
            if (user != null) {
                needRefresh = true;
                showLoadingRes(R.string.please_wait);
                requestManager.removeRelativePerson(user.id, new WeakRefResponseListener(this));
            }
        } else if (id == R.id.custom_id) {
            // 添加成员
            if (cid == null) {
                // Without a category id the add screen is not opened and the click does nothing.
                return;
            }

            List<DormitoryData.DormitoryUser> data = adapter.getData();
            // ul stays null when the list is empty, so the add screen gets null rather than an
            // empty list. Otherwise it gets the userId of each current member.
            ArrayList<String> ul = null;
            if (Utility.isNotEmpty(data)) {
                ul = new ArrayList<>();
                for (DormitoryData.DormitoryUser u : data) {
                    ul.add(u.userId);
                }
            }
            Intent i = AddPerToDormitoryFragment.newIntent(getActivity(), ul, schooId, cid, dormitoryId);
            // Any result, including a cancel, marks the list as changed and reloads it.
            startActivityWithCallback(i, 11112, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    needRefresh = true;
                    loadData();
                }
            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.dom_add_per_fmt, floorName, name));
        ensureHandler();
        // requestManager has to exist before loadData runs on the next line.
        requestManager = DormitoryManager.create(getActivity());
        loadData();

        // The footer gets the id R.id.custom_id so its clicks reach the add branch in onClick.
        View footer = addFooter(R.layout.pref_item);
        footer.setId(R.id.custom_id);
        footer.setOnClickListener(this);
        TextView addText = (TextView) footer.findViewById(R.id.key);
        addText.setText(R.string.add_category_course_title);
        // Row clicks are switched off, so only the remove icon and the footer react.
        adapter.setOnItemClickListener(null);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache key uses request id 36867 and the dormitory id, matching the list response
        // branch in handleResponse.
        DormitoryData data = obtainHelper(DormitoryData.class, new String[]{String.valueOf(36867), String.valueOf(dormitoryId)});
        if (data != null) {
            showDormitoryUsers(data);
        }
    }
}
