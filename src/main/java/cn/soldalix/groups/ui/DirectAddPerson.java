/*
 * Builds launch intents for the screen that adds people directly to a group. It supplies a
 * DirectAddPersonFragment as the default fragment, filled from the same intent. Optional helpers
 * add a title, a list of local contacts and a flag marking another group.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.DirectAddPersonFragment;

import java.util.ArrayList;

public class DirectAddPerson extends MGBaseFragmentActivity {


    /**
     * The group number, name and type are read by the fragment from these extras.
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName, String groupType) {
        Intent intent = new Intent(context, DirectAddPerson.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static void putTitle(Intent intent, String title) {
        intent.putExtra("title", title);
    }

    /**
     * Contacts travel as a parcelable list under the key "data".
     */
    public static void putContacts(Intent intent, ArrayList<LocalContactsManager.ContactEntity> contacts) {
        intent.putParcelableArrayListExtra("data", contacts);
    }

    /**
     * The key is exactly "EXTR_OTHER_GROUP"; a reader needs this same string.
     */
    public static void putOtherGroupFlag(Intent intent, boolean flag) {
        intent.putExtra("EXTR_OTHER_GROUP", flag);
    }

    public static DirectAddPersonFragment buildFragment(Intent intent) {
        return MGBaseFragmentActivity.getFragmentFromIntent(DirectAddPersonFragment.class, intent);
    }

    /**
     * The fragment is built from the activity's own intent, so the extras set by the helpers above
     * reach it.
     */
    @Override
    protected Fragment createDefaultFragment() {
        return buildFragment(getIntent());
    }
}
