/*
 * Shows greeting-card categories in a two-column grid, fetched once the activity is created using
 * values passed in the launch extras, and opens a confirmation screen when a card is tapped.
 * createIntent packs the extras, onCreate reads them back into fields, onActivityCreated sends the
 * category request, handleResponse fills the adapter, and convertItem draws each cell with its
 * logo and a free-or-amount label. A successful result from the confirmation screen (request code
 * 1) is handed straight back to this screen's caller, which then closes.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ConfirmSelectGreetingCard;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@FragmentName("SelectGreetingCardFragment")
public class SelectGreetingCardFragment extends BaseListFragment<CategoryResp.Category> implements View.OnClickListener {

    private String msgId;
    private String contactId;
    private String contactName;
    private String categoryType;
    private String groupNumber;
    private String parentId;
    private String extensionJson;

    /**
     * @param context      上下文
     * @param contactId    联系人ID
     * @param contactName  联系人名称
     * @return Intent
     */
    public static Intent createIntent(Context context, String msgId, String contactId, String contactName,
                                      String categoryType, String groupNumber, String parentId, String extensionJson) {
        // The extra keys must match the ones onCreate reads back from the arguments; any value
        // passed as null simply leaves the matching field null.
        return NormalActivity.createIntent(context, SelectGreetingCardFragment.class)
                .putExtra("msg_id", msgId)
                .putExtra("contact_id", contactId)
                .putExtra("contact_name", contactName)
                .putExtra("category_type", categoryType)
                .putExtra("parent_id", parentId)
                .putExtra("extension_json", extensionJson)
                .putExtra("group_number", groupNumber);
    }

    @Override
    protected boolean hasSubTitle() {
        // Uses the same non-empty test as onViewCreated, so a subtitle slot is requested only when
        // there is a name to put in it.
        return StringUtils.isNotEmpty(contactName);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.greeting_card_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convertItem(holder, item);

        AdapterOptimizedImageView imageView = (AdapterOptimizedImageView) holder.getView(R.id.image);
        imageView.setHeightScale(1.0f);
        TextView textView = (TextView) holder.getView(R.id.text);
        String text = "";
        if (item != null) {
            String logoUrl = item.getLogo();
            // An empty or null logo is passed through unchanged, and only a non-empty path is
            // expanded through UrlHelper into a full URL.
            imageView.setImageUri(StringUtils.isEmpty(logoUrl) ? logoUrl : UrlHelper.ApiUrls.getFullUrl(logoUrl));
            String value = item.getValue();
            // An item with no value is labelled as free. The early return keeps the empty text
            // from being written over that label.
            if (StringUtils.isEmpty(value)) {
                textView.setText(R.string.select_greeting_card_free);
                return;
            } else {
                text = getString(R.string.select_greeting_card_amount, value);
            }
        } else {
            // A null item clears the image, and the label ends up as the empty string.
            ImageLoaderUtils.displayImageWithoutOptions(imageView, null);
        }
        textView.setText(text);
    }

    @Override
    protected void handleResponse(Response response) {
        // Only the category request (id 1280) is handled here. Any other response is dropped
        // without reaching the base class.
        if (response.getRequestInfo().getRequestId() == 1280) {
            CategoryResp data = (CategoryResp) response.getData();
            if (data != null && data.getCode() == 1) {
                ArrayList<CategoryResp.Category> categorys = data.getCategorys();
                // A failed, empty or missing list leaves the adapter untouched, so whatever it
                // showed before, including the empty view, stays on screen.
                if (Utility.isNotEmpty(categorys)) {
                    adapter.setNewData(categorys);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prepares the handler before the request goes out; the reply comes back through
        // handleResponse.
        ensureHandler();
        Map<String,String> params=new HashMap<>();
        // parentId and categoryType come from the extras and may be null if the caller left them
        // out.
        params.put("parentId",parentId);
        params.put("type",categoryType);
        params.put("isDefault","0");
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryNewListByMap(params,getCurrentUserId(), 0L, categoryType, true,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results are passed to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                // The confirmation screen's data is returned as-is to whoever opened this screen.
                setResultAndFinish(data);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, every field stays null.
        Bundle data = getArguments();
        if (null != data) {
            msgId = data.getString("msg_id");
            contactId = data.getString("contact_id");
            contactName = data.getString("contact_name");
            categoryType = data.getString("category_type");
            groupNumber = data.getString("group_number");
            parentId = data.getString("parent_id");
            extensionJson = data.getString("extension_json");
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category item = (CategoryResp.Category)adapter.getItem(position);
        // A category without an id cannot be confirmed, so the tap is ignored.
        if (item == null || item.getId() == null) {
            return;
        }

        // Request code 1 here must match the case in onActivityResult that forwards the result.
        startActivityForResult(ConfirmSelectGreetingCard.newIntent(getActivity(),msgId, contactId, contactName, groupNumber, item, extensionJson), 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.select_greeting_card_title);
        if (!StringUtils.isEmpty(contactName)) {
            UIAction.setSubTitleText(this, getString(R.string.select_greeting_card_to_who,  StringUtils.toDisplayText(contactName)));
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // Builds the empty view first, because the lookup below expects adapter.getEmptyView() to
        // hold a view that contains R.id.empty_view.
        updateEmptyView();
        View contentView = adapter.getEmptyView().findViewById(R.id.empty_view);
        TextView emptyText = (TextView) contentView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.select_greeting_card_empty_tip);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
