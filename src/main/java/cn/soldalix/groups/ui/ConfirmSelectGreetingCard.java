/*
 * Hosts a ConfirmSelectGreetingCardFragment built from the launch extras and forwards activity
 * results to it. newIntent packs the message, contact, group and category data; the category goes
 * in as JSON.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ConfirmSelectGreetingCardFragment;

public class ConfirmSelectGreetingCard extends MGBaseFragmentActivity {
    /**
     * category must be non-null because toJson is called on it; the result is stored under
     * json_string.
     */
    public static Intent newIntent(Context context, String msgId, String contactId, String contactName, String groupNumber, CategoryResp.Category category, String extensionJson) {
        return new Intent(context, ConfirmSelectGreetingCard.class)
                .putExtra("msg_id", msgId)
                .putExtra("contact_id", contactId)
                .putExtra("contact_name", contactName)
                .putExtra("group_number", groupNumber)
                .putExtra("extension_json", extensionJson)
                .putExtra("json_string", category.toJson());
    }

    /**
     * The fragment receives the intent's extras through getFragmentFromIntent.
     */
    public static ConfirmSelectGreetingCardFragment createFragment(Intent intent) {
        return MGBaseFragmentActivity.getFragmentFromIntent(ConfirmSelectGreetingCardFragment.class, intent);
    }

    /**
     * Results are passed on only to a fragment found under the tag used in onCreate, and only
     * while it is added.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = getSupportFragmentManager();
        ConfirmSelectGreetingCardFragment f = (ConfirmSelectGreetingCardFragment) fm.findFragmentByTag("confirm_select_greeting_card");
        if (f != null && f.isAdded()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();

        // On recreation the fragment manager has already restored the fragment, so adding another
        // would duplicate it.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ConfirmSelectGreetingCardFragment confirmSelectGreetingCardFragment = createFragment(getIntent());
        // The tag must match the one looked up in onActivityResult. replace runs only on first
        // creation, so recreation keeps the restored fragment.
        ft.replace(R.id.content_frame, confirmSelectGreetingCardFragment, "confirm_select_greeting_card");
        ft.commit();
    }
}
