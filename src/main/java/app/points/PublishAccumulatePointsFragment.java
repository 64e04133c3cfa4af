/*
 * Composes a message that records a points transaction for one child of a group. onActivityCreated
 * starts two requests, one for the group's children with their interest setting (id 1092) and one
 * for transaction categories (id 1280). The children response shows the first child and the rate
 * in the section title; the categories response builds the option picker and selects the first
 * category. Another child can be picked through SelectChildFragment, whose result returns in
 * onActivityResult. buildMessage checks child, category and amount, then stores them as JSON on
 * the parent's message.
 */
package app.points;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.InterestInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishAccumluatePointsBank")
public class PublishAccumulatePointsFragment extends BaseContentFragment {

    /**
     * Stays null until the category response arrives; onClick treats null as still loading and
     * shows a toast.
     */
    private OptionPicker categoryPicker;

    private CategoryResp.Category selectedCategory;

    /**
     * The child the transaction is for, taken from the first child in the list or from the
     * selection screen; buildMessage uses its id as the account id.
     */
    private InterestInfo.InterestItem selectedChild;

    private TextView categoryView;

    private TextView pointsView;

    private TextView titleView;

    private TextView valueView;

    private View sectionView;

    /**
     * Full list from the children response, passed to the selection screen; with fewer than two
     * entries the selection is disabled.
     */
    private List<InterestInfo.InterestItem> children;

    private View arrowView;

    private void showChild(InterestInfo.InterestItem child) {
        selectedChild = child;
        titleView.setText(StringUtils.nullToEmpty(child.name));
        valueView.setText(StringUtils.nullToEmpty(child.title));

        // Refreshes the points hint, since the maximum shown depends on the child.
        clearGridDeleteMode();
    }

    private void updateImageGrid(ArrayList<CategoryResp.Category> categories) {
        categoryPicker = OptionPicker.create(getActivity());
        for (CategoryResp.Category c : categories) {
            categoryPicker.addItem(c.getId().intValue(), c.getName(), c);
        }

        categoryPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                selectCategory((CategoryResp.Category) item.getData());
            }
        });

        // onResponse only calls this with a non-empty list, so index 0 exists and a category is
        // always preselected.
        selectCategory(categories.get(0));
    }

    private void applyChildren(List<InterestInfo.InterestItem> items) {
        children = items;
        if (Utility.isNotEmpty(children)) {
            if (children.size() < 2) {
                // With a single child there is nothing to choose, so the arrow is hidden; onClick
                // also ignores taps when the size is below 2.
                arrowView.setVisibility(View.GONE);
            }

            // A null or empty list leaves selectedChild unset, which makes buildMessage reject the
            // message.
            showChild(children.get(0));
        }
    }

    private void clearGridDeleteMode() {
        // Needs both a child and a category; the two responses arrive independently, and whichever
        // comes second fills in the hint.
        if (selectedChild != null && selectedCategory != null) {
            pointsView.setText("");
            // Clears the typed amount and shows the maximum as a hint: category value "1" uses the
            // child's value, any other uses its amount. E.g. value "50" and amount "20" give 50
            // for category "1" and 20 otherwise.
            pointsView.setHint(getString(R.string.max_accumluate_points_fmt, "1".equals(selectedCategory.getValue()) ? selectedChild.value : selectedChild.amount));
        }
    }

    private void showSection(String interestRate) {
        // An empty or null rate shows as "0" in the section title.
        String title = getString(R.string.publish_accumluate_points_bank_section_fmt, StringUtils.defaultIfEmpty(interestRate, "0"));
        UIAction.setChildSectionTitle(sectionView, R.id.section_item, title);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_accumluate_points_bank;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_accumluate_point_bank_title;
    }

    @Override
    protected boolean hasContent() {
        return super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    public void selectCategory(CategoryResp.Category category) {
        selectedCategory = category;
        categoryView.setText(category.getName());
        clearGridDeleteMode();
    }

    @Override
    public void onResponse(Response response) {
        // Responses can arrive after the fragment is detached; getString and view updates need it
        // attached, so such responses are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();

        if (requestId == 1280) {
            CategoryResp data = (CategoryResp) response.getData();
            if (data != null && data.getCode() == 1) {
                ArrayList<CategoryResp.Category> categories = data.getCategorys();
                if (categories != null && !categories.isEmpty()) {
                    updateImageGrid(categories);
                }
            }
        } else if (requestId == 1092) {
            // Only this branch dismisses the loading indicator, so it stays up until the children
            // response arrives.
            dismissProgress();
            InterestInfo data = (InterestInfo) response.getData();
            if (data != null && data.getCode() == 1) {

                applyChildren(data.datas);

                String interestRate = data.setting != null ? data.setting.interestRate : null;
                // Without a setting or rate the section title keeps its layout default.
                if (interestRate != null) {
                    showSection(interestRate);
                }
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    protected Message buildMessage(boolean isNew) {
        Message message = super.buildMessage(isNew);

        String amountStr = pointsView.getText().toString();
        // The checks short-circuit in the order child, category, amount, so evaluation stops at
        // the first one validateInput flags; any flag, or a null message from the parent, returns
        // null.
        if (message == null || validateInput(selectedChild, 1, R.string.child)
                || validateInput(selectedCategory, 1, R.string.category)
                || validateInput(amountStr, 0, R.string.accumluate_points)) {
            return null;
        }
        ActivityData activityData = new ActivityData();
        activityData.accountId = selectedChild.id;
        activityData.amount = amountStr;
        // The category's value becomes the transaction type, the same value that chose the maximum
        // in clearGridDeleteMode.
        activityData.transactionType = selectedCategory.getValue();
        message.setMsgJson(activityData.toJson());

        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        showLoadingRes(R.string.loading_data);

        Context ctx = getAppContext();
        // Both requests report to onResponse and may be answered in either order.
        MessageManager.getInstance(ctx).getPointBankChildren2(groupNumber, (Response.ResponseListener) new WeakRefResponseListener(this));

        CategoryRequestManager manager = new CategoryRequestManager(ctx);
        manager.getCategoryListByGroupAndFlag(getCurrentUserId(), 0L, "242", groupNumber, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 matches the one used when opening SelectChildFragment in onClick; resultCode is
        // not checked, and only a non-null intent with non-empty, parseable JSON changes the
        // child.
        if (requestCode == 0) {
            if (data != null) {
                String json = data.getStringExtra("json");
                if (StringUtils.isNotEmpty(json)) {
                    InterestInfo.InterestItem item = InterestInfo.InterestItem.parse(json);
                    if (item != null) {
                        showChild(item);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_child_item) {
            if (children == null || children.size() < 2) {
                return;
            }

            startActivityForResult(SelectChildFragment.newIntent(getActivity(), children), 0);
        } else if (id == R.id.category_item) {
            if (categoryPicker == null) {
                showShortToast(R.string.loading_data);
                return;
            }
            categoryPicker.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view serves as the section container that showSection writes its title into.
        sectionView = view;

        View childItem = view.findViewById(R.id.select_child_item);

        arrowView = childItem.findViewById(R.id.arrow);

        childItem.setOnClickListener(this);
        titleView = (TextView) childItem.findViewById(R.id.key);
        valueView = (TextView) childItem.findViewById(R.id.value);

        categoryView = UIAction.bindRequiredValueItem(view, R.id.category_item, R.string.category, this, false);
        pointsView = UIAction.bindRequiredValueItem(view, R.id.accumluate_points_item, R.string.accumluate_points, this, false);

        // TYPE_CLASS_NUMBER without flags allows only digits, so the amount cannot be typed as
        // negative or fractional.
        pointsView.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
