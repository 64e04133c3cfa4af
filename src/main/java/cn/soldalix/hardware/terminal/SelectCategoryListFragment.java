/*
 * Shows the categories for a group and type and returns the one the user picks. The list is
 * requested when the activity is created, and replaces the adapter data when a code-1 reply with
 * id 1280 arrives. Tapping a category of type "153" opens SelectBindPlaceFragment, and the chosen
 * place is returned together with the category. Tapping a "209" category returns it at once. Other
 * types do nothing.
 */
package cn.soldalix.hardware.terminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择分类
 */
@FragmentName("SelectCategoryListFragment")
public class SelectCategoryListFragment extends KvRecycleViewFragment<CategoryResp.Category> {
    @SimpleAutowire(value = "group_id")
    protected String mGroupNumber;

    @SimpleAutowire(value = "title")
    protected String mTitle;


    @SimpleAutowire(value = "school_id")
    protected String mSchoolId;

    @SimpleAutowire(value = "type")
    protected String mType;

    /**
     * Remembered at tap time so it can be returned alongside the place when the place picker comes
     * back.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * The group id goes under "group_id", the key the field above reads.
     */
    public static void start(Fragment fragment, String title, String schoolId,String groupId, String type, int i) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), SelectCategoryListFragment.class);
        intent.putExtra("title",title);
        intent.putExtra("school_id",schoolId);
        intent.putExtra("group_id",groupId);
        intent.putExtra("type",type);
        fragment.startActivityForResult(intent,i);
    }


    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, CategoryResp.Category category) {
        super.convertItem(holderWrapper, category);
        holderWrapper.setText(R.id.key, StringUtils.valueOrEmpty(category.getName()));
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        BaseResp baseResp = (BaseResp) response.getData();
        // Any code other than 1 ends here with the server message, before the request id is looked
        // at.
        if (baseResp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        switch (request.getRequestId()) {
            case 1280:{
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                ArrayList<CategoryResp.Category> categories = resp.getCategorys();
                // Replaces whatever the adapter showed before with the fetched categories.
                adapter.setNewData(categories);
            }break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCategories();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 101 builds a result; a cancelled place pick goes to the
        // base class and leaves this list open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:{
                    // With null data the place result is ignored and this screen stays open.
                    if(data!=null){
                        PlacesResp.Place place = (PlacesResp.Place) data.getSerializableExtra("place_name");
                        Intent intent = new Intent();
                        intent.putExtra("place_name",place);
                        // Both objects go back to the caller: the place under "place_name" and the
                        // category under "category_name".
                        intent.putExtra("category_name",selectedCategory);
                        setResultAndFinish(intent);
                    }
                }break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadCategories() {
        Map<String, String> params = new HashMap<>();
        // Null values are put into the map as they are.
        params.put("groupId",mGroupNumber);
        params.put("type",mType);
        // The loading indicator shown here is dismissed in onRequestResponse, on both success and
        // error.
        showLoadingWithId(R.string.loading_data, true);
        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext())
                .getCategoryNewListWithDefault(params, getCurrentUserId(), 0L, mType, null, true, new WeakRefResponseListener(SelectCategoryListFragment.this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        selectedCategory = this.adapter.getData().get(position);
        // Passing null places makes the picker fetch places using the category's value as the
        // type; the picker reports back on request 101.
        if("153".equals(selectedCategory.getType())){
            SelectBindPlaceFragment.startWithPlaces(SelectCategoryListFragment.this,AppResources.getString(R.string.smart_terminal_info_bind_place),null,selectedCategory.getValue(),mSchoolId,101);
        }else if("209".equals(selectedCategory.getType())){
            // A "209" category needs no place, so the screen finishes at once with only the
            // category.
            Intent intent = new Intent();
            intent.putExtra("category_name",selectedCategory);
            setResultAndFinish(intent);
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null title is shown as empty text.
        setTitleText(StringUtils.valueOrEmpty(mTitle));
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
    }
}
