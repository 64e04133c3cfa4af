package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import cn.soldalix.architecture.crm.EditClientInfoFieldFragment;
import cn.soldalix.architecture.crm.EditCrmClientAddressFragment;
import cn.soldalix.architecture.crm.SelectClientStageFragment;
import cn.soldalix.architecture.crm.SelectCrmClientCategoryFieldFragment;

/**
 * Opens the screens that change one field of an existing CRM client and save it at once: its
 * name, description, a number, its address, a category or its stage.
 */
public final class CRMEditClientInfoField {

    /** The kinds of text field {@link EditClientInfoFieldFragment} saves ("edit_type"). */
    private static final int EDIT_DESCRIPTION = 0;
    private static final int EDIT_NAME = 1;
    private static final int EDIT_NUMBER = 2;

    private CRMEditClientInfoField() {
    }

    private static Intent newFieldIntent(Context context, String groupId, String groupNumber, int editType) {
        return NormalActivity.newIntent(context, EditClientInfoFieldFragment.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("edit_type", editType);
    }

    public static Intent createEditNameIntent(Context context, String groupId, String groupNumber) {
        return newFieldIntent(context, groupId, groupNumber, EDIT_NAME);
    }

    public static Intent createEditDescIntent(Context context, String groupId, String groupNumber) {
        return newFieldIntent(context, groupId, groupNumber, EDIT_DESCRIPTION);
    }

    /**
     * A number of the client (its members, or with "group_avatar" 1 its classes).
     */
    public static Intent createEditNumberIntent(Context context, String groupId, String groupNumber) {
        return newFieldIntent(context, groupId, groupNumber, EDIT_NUMBER);
    }

    /**
     * The client's scope, kept as a number of the client.
     */
    public static Intent newScopeIntent(Context context, String clientId, String groupId) {
        return newFieldIntent(context, groupId, clientId, EDIT_NUMBER);
    }

    public static Intent createAddressIntent(Context context, String title, String groupNumber) {
        return NormalActivity.newIntent(context, EditCrmClientAddressFragment.class)
                .putExtra("title", title)
                .putExtra("group_number", groupNumber);
    }

    /**
     * A category of the client, saved for it right away.
     *
     * @param type 5 for the client's type, 4 for its power
     */
    public static Intent createCategoryIntent(Context context, String parentGroupNumber, int type, String categoryType,
                                              boolean multiple, String title, ArrayList<String> selectedIds,
                                              String groupNumber) {
        return NormalActivity.newIntent(context, SelectCrmClientCategoryFieldFragment.class)
                .putExtra("group_number", parentGroupNumber)
                .putExtra("type", type)
                .putExtra("category_type", categoryType)
                .putExtra("select_mode", multiple ? 2 : 1)
                .putExtra("title", title)
                .putStringArrayListExtra("selected_ids_in", selectedIds)
                .putExtra("submit", true)
                .putExtra("submit_group_number", groupNumber);
    }

    /**
     * The client's stage.
     */
    public static Intent newStageIntent(Context context, String groupNumber, int type) {
        return NormalActivity.newIntent(context, SelectClientStageFragment.class)
                .putExtra("group_number", groupNumber)
                .putExtra("type", type);
    }
}
