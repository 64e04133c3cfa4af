package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import cn.soldalix.architecture.crm.EditCrmClientInfoFieldFragment;
import cn.soldalix.architecture.crm.SelectCrmClientCategoryFieldFragment;

/**
 * Opens the screens that fill in one field of a CRM client before it is made: a text field, or a
 * choice among the categories of a kind. The value comes back as the screen's result.
 */
public final class EditCRMClientInfoField {

    private EditCRMClientInfoField() {
    }

    /**
     * A text field. The text extras are added with {@link EditSingleText#putTextExtras}.
     *
     * @param viewId the id of the row being filled in
     */
    public static Intent newTextIntent(Context context, int viewId) {
        return NormalActivity.newIntent(context, EditCrmClientInfoFieldFragment.class).putExtra("view_id", viewId);
    }

    public static Intent newIntent(Context context, int viewId) {
        return newTextIntent(context, viewId);
    }

    public static Intent createIntent(Context context, int viewId) {
        return newTextIntent(context, viewId);
    }

    /**
     * A choice among the categories of a kind ("52" types, "53" power, …).
     *
     * @param multiple    whether several may be chosen
     * @param selectedIds the ids chosen already, or null
     */
    public static Intent newCategoryIntent(Context context, String categoryType, String groupNumber, boolean multiple,
                                           String title, ArrayList<String> selectedIds) {
        return NormalActivity.newIntent(context, SelectCrmClientCategoryFieldFragment.class)
                .putExtra("category_type", categoryType)
                .putExtra("group_number", groupNumber)
                .putExtra("select_mode", multiple ? 2 : 1)
                .putExtra("title", title)
                .putStringArrayListExtra("selected_ids_in", selectedIds);
    }

    public static Intent newIntent(Context context, String categoryType, String groupNumber, boolean multiple,
                                   String title, ArrayList<String> selectedIds) {
        return newCategoryIntent(context, categoryType, groupNumber, multiple, title, selectedIds);
    }
}
