/*
 * Lists virtual screen categories in one of two modes, chosen by the is_selected extra.
 * startForResult opens selection mode, which shows the passed list and does no networking.
 * startWithSchool opens management mode, which loads the school's categories with request 17157
 * and appends an add row that opens NewVSreenTypeFragment with request code 1. In management mode
 * the swipe action deletes a category by sending status "d" with the row position, and reply 17158
 * removes that row. In either mode a row tap ends the screen with the tapped category as the
 * result.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScreenCategoriesResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp.Category;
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
import java.util.List;

@FragmentName("VSreenTypeFragment") public class VSreenTypeFragment extends KvRecycleViewFragment<VScreenSpacesResp.Category> {
    
    /**
     * Set to true only by startForResult. It picks the item layout and decides whether logic is
     * created and any request is made.
     */
    @SimpleAutowire("is_selected") private boolean mIsSelected;
    @SimpleAutowire("school_id") private String mSchoolId;
    @SimpleAutowire("group_id") private String mGroupId;
    /**
     * The list passed in by startForResult, shown as it is in selection mode.
     */
    @SimpleAutowire("datas") private List<Category> mCategories;

    /**
     * Created only in management mode, and used for both loading and deleting.
     */
    private TerminalRequests logic;

    public static void startForResult(Fragment fragment, int requestCode, ArrayList<Category> categoryList){
        Intent intent=cn.soldalix.groups.ui.base.TitleBarFragment.newNormalIntent(fragment.getActivity(), VSreenTypeFragment.class);
        intent.putExtra("datas",categoryList);
        intent.putExtra("is_selected",true );
        fragment.startActivityForResult(intent,requestCode);
    }

    public static void startWithSchool(Fragment fragment, String schoolId,String groupId) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VSreenTypeFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_id", groupId);
        fragment.startActivity(intent);
    }

    @Override protected int getItemLayout() {
        // Selection mode uses the plain item layout, and management mode uses the swipe layout
        // whose R.id.right child triggers deletion.
        return mIsSelected?R.layout.pref_item_a:R.layout.pref_item_swipe;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, Category item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
        // Clicks on R.id.right go to onItemChildClick.
        holder.addOnClickListener(R.id.right);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()){ return;}
        BaseResp data = (BaseResp) response.getData();

        // A null body, or any code other than 1, shows the response message and skips the
        // request-specific handling for every request id.
        if (data == null || data.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId){
            case 17158:
                dismissProgress();
                // The position travels with the request from modifyVScreenType. Positions at or
                // past the current size are skipped; for example, position 3 in a 3-item list
                // removes nothing.
                Integer position=(Integer) requestInfo.getData();
                int size = adapter.getData().size();
                if(position<size)
                    adapter.remove(position);
                break;
            case 17157:
                dismissProgress();
                // The same body, already checked as a BaseResp, is read here as a
                // ScreenCategoriesResp.
                ScreenCategoriesResp spacesResp=(ScreenCategoriesResp)response.getData();
                List<Category> categories = spacesResp.getCategories();
                adapter.setNewData(categories);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Selection mode shows the passed list and returns before logic is created or any request
        // is sent.
        if(mIsSelected) {
            showShortToast2(R.string.smart_terminal_info_place_type);
            adapter.setNewData(mCategories);
            return;
        }
        showShortToast2(R.string.smart_terminal_vscreen_offline_type_management);
        logic = new TerminalRequests(getActivity().getApplicationContext());
        showLoadingWithId(R.string.loading_data,true);
        ensureHandler();
        logic.getVScreenCategories(mSchoolId,new WeakRefResponseListener(this));

        // The add row is built in a Runnable posted to the recycler view, so it is attached after
        // the work already queued there. It reuses the plain item layout with green text and an
        // add icon.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, recyclerView, false);
                headerView.setOnClickListener(VSreenTypeFragment.this);
                // This id is what onClick matches to open the new-type screen.
                headerView.setId(R.id.action);
                TextView tv =((TextView)headerView.findViewById(R.id.key));
                tv.setTextColor(AppResources.getColor(R.color.Green));
                tv.setText(R.string.smart_terminal_add_vscreen_type);
                ((ImageView)headerView.findViewById(R.id.arrow)).setImageDrawable(AppResources.getDrawable(R.drawable.ic_add_pressed));
                adapter.addFooterView(headerView);
            }
        });
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are passed to the superclass unchanged.
        if(resultCode!=Activity.RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode){
            case 1:
                // Request code 1 matches the one passed in onClick. The returned category is
                // appended to the end of the adapter's list.
                Category category = (Category) data.getSerializableExtra("data");
                adapter.getData().add(category);
                adapter.notifyDataSetChanged();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);
        switch (view.getId()){
            case R.id.right:
                showLoadingWithId(R.string.submitting_data,true);
                // The category is looked up by the adapter position of the swiped row.
                Category category= this.adapter.getData().get(position);
                ScreenCategoriesResp spacesResp=new ScreenCategoriesResp();
                ArrayList<Category> categories = new ArrayList<>();
                // A fresh Category with only the id and status "d" is sent inside a one-item list,
                // and the position is passed along so the reply can remove the matching row.
                Category category1=new Category();
                category1.setId(category.getId());
                category1.setStatus("d");
                categories.add(category1);
                spacesResp.setCategories(categories);

                logic.modifyVScreenType(position,spacesResp,new WeakRefResponseListener(this));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action:
                NewVSreenTypeFragment.start(this,mGroupId,1);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        Category category = this.adapter.getData().get(position);
        // Returns the tapped category under "data" and finishes the screen.
        Intent intent=new Intent();
        intent.putExtra("data",category);
        setResultAndFinish(intent);
    }
}
