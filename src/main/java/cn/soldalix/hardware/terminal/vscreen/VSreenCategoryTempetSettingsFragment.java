/*
 * Runs one picker screen in three steps, chosen by mType: "128" sets the templet id, "129" the
 * style id and "158" the background id of the shared SchoolTemplet. Each step loads its options
 * for mType and shows them in a two-column grid. It marks the option that matches the current id
 * and writes the choice back into mSchoolTemplet. Step "128" opens step "129" for result 1, and
 * step "129" opens step "158" for result 2, each passing the updated templet along. Step "158"
 * submits the templet and finishes with OK when the 17163 reply arrives. Each earlier step
 * finishes too when its next step returns OK, so the chain unwinds back to the caller.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScreenCategoriesResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("VSreenCategoryTempetSettingsFragment")
public class VSreenCategoryTempetSettingsFragment extends BaseListFragment<VScreenSpacesResp.Category>{
    /**
     * Filled from the "data" extra. When it is null, onActivityCreated loads nothing.
     */
    @SimpleAutowire("data")
    private VScreenCategorySetsResp.SchoolTemplet mSchoolTemplet;

    @SimpleAutowire("type")
    private String mType;
    private TerminalRequests requestService;
    /**
     * Starts at 0, so the first option is highlighted and becomes the value when no option matches
     * the current id.
     */
    private int selectedPosition=0;

    /**
     * Entry point for the chain, which always starts at step "128".
     */
    public static void startSelect(Fragment fragment, int requestCode, VScreenCategorySetsResp.SchoolTemplet data) {
        startSelectWithType(fragment,requestCode,data,"128");
    }

    public static void startSelectWithType(Fragment fragment, int requestCode, VScreenCategorySetsResp.SchoolTemplet data, String type) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VSreenCategoryTempetSettingsFragment.class);
        intent.putExtra("data", data);
        intent.putExtra("type",type);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_vscreen_tempet_select;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(),2);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, VScreenSpacesResp.Category item) {
        super.convertItem(holder, item);
        ImageView logoImageView = (ImageView) holder.getView(R.id.logoImageView);
        ImageLoader.load(getActivity(),logoImageView,item.getLogo(),-1);
        holder.setText(R.id.nameTextView,item.getName());
        // Only the item at selectedPosition shows as checked, so a new tap needs the full refresh
        // done in onItemClick.
        holder.setChecked(R.id.checkBox,holder.getAdapterPosition()==selectedPosition);
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp result = (BaseResp) response.getData();
        // Any null or non-1 reply dismisses the progress and shows the server message, and the
        // list stays empty.
        if (result == null || result.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        switch (requestId) {
            case 17162:
            {
                dismissProgress();
                ScreenCategoriesResp res = (ScreenCategoriesResp) result;
                final List<VScreenSpacesResp.Category> categories = res.getCategories();
                if(Utility.isNotEmpty(categories)){
                    // The loop finds the index whose id equals the current id for this step; if
                    // several match, the last one wins. For example, with ids [a, b, c] and a
                    // current id of b, selectedPosition becomes 1.
                    for (int i = 0; i < categories.size(); i++) {
                        VScreenSpacesResp.Category category =  categories.get(i);
                        if ("128".equals(mType)){
                            if (category.getId().equals(mSchoolTemplet.getTempletId())){
                                selectedPosition=i;
                            }
                        }else if ("129".equals(mType)) {
                            if (category.getId().equals(mSchoolTemplet.getStyleId())){
                                selectedPosition=i;
                            }
                        } else if ("158".equals(mType)){
                            if (category.getId().equals(mSchoolTemplet.getBackgroundId())){
                                selectedPosition=i;
                            }
                        }

                    }
                    // The selected id is written back even when nothing matched, so with ids [a,
                    // b] and no match the field becomes a.
                    VScreenSpacesResp.Category selected = categories.get(selectedPosition);
                    if ("128".equals(mType)){
                        mSchoolTemplet.setTempletId(selected.getId());
                    }else if ("129".equals(mType)){
                        mSchoolTemplet.setStyleId(selected.getId());
                    }else if ("158".equals(mType)){
                        mSchoolTemplet.setBackgroundId(selected.getId());
                    }
                }
                // This also runs for a null or empty list, after the selection logic was skipped.
                adapter.setNewData(categories);
            }
            break;
            case 17163:
            {
                dismissProgress();
                // A 17163 success returns OK to step "129", which then finishes with request code
                // 2; step "128" then finishes with code 1, and the category settings screen
                // reloads on code 1.
                setResultAndFinish(new Intent());
            }break;
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSchoolTemplet == null) {
            return;
        }
        showLoadingRes(R.string.loading_data);
        requestService = new TerminalRequests(getActivity().getApplicationContext());
        ensureHandler();
        // mType is sent so the server returns the options for this step.
        requestService.getVScreenTempleSets(mSchoolTemplet.getSchoolId(), mSchoolTemplet.getId(),mType, new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Steps "128" and "129" get a text "next" button, while step "158" gets an image button;
        // onClick tells them apart by their view ids.
        if ("128".equals(mType)){
            showShortToast2(R.string.text_select_template);
            UIAction.setRightTitleButton(view, R.string.next_step, this);
        }else if ("129".equals(mType)){
            UIAction.setRightTitleButton(view, R.string.next_step, this);
            showShortToast2(R.string.text_select_style);
        }else if("158".equals(mType)){
            showShortToast2(R.string.text_select_background);
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
            case 2:
                // A child step that finished with OK closes this step as well, passing OK up the
                // chain.
                setResultAndFinish(new Intent());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.title_right_btn){
            if ("128".equals(mType)){
                startSelectWithType(this,1,mSchoolTemplet,"129");
            }else if ("129".equals(mType)){
                startSelectWithType(this,2,mSchoolTemplet,"158");
            }
        } else  if (v.getId()==R.id.title_right_img_btn){
            // Only step "158" submits. The templet it sends carries the ids chosen in all three
            // steps.
            if ("158".equals(mType)){
                showLoadingRes(R.string.submitting_data);
                VScreenCategorySetsResp resp = new VScreenCategorySetsResp();
                resp.setSchoolTemplet(mSchoolTemplet);
                requestService.modifyVScreenTempleSets(resp,new WeakRefResponseListener(this));
            }
        } else {
            super.onClick(v);
        }

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        selectedPosition = position;
        // Every item is redrawn so that the old check is cleared and the new one is shown.
        this.adapter.notifyDataSetChanged();
        VScreenSpacesResp.Category category = this.adapter.getData().get(position);
        // Only the id for this step changes; the ids from earlier steps are kept.
        if ("128".equals(mType)){
            mSchoolTemplet.setTempletId(category.getId());
        } else if ("129".equals(mType)){
            mSchoolTemplet.setStyleId(category.getId());
        }else if ("158".equals(mType)){
            mSchoolTemplet.setBackgroundId(category.getId());
        }
    }
}
