/*
 * Hosts a fragment whose class depends on the "common_example" extra. Unlike the chainable helpers
 * in the other activities, these helpers write onto the passed intent and return nothing.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ExampleFragment;
import cn.soldalix.groups.ui.fragment.ExampleMessageFragment;
import cn.soldalix.groups.utils.UIAction;

public class Example extends MGBaseFragmentActivity {

    /**
     * Stores groupName under "msg_id", clazzName under "category_id" and schoolName under "title".
     */
    public static Intent newIntent(Context context, String groupName, String clazzName, String schoolName) {
        Intent intent = new Intent(context, Example.class);
        intent.putExtra("msg_id", groupName);
        intent.putExtra("category_id", clazzName);
        intent.putExtra("title", schoolName);
        return intent;
    }

    public static void putGroupType(Intent intent, String groupType) {
        intent.putExtra("group_type", groupType);
    }

    public static void setViewOnly(Intent intent) {
        intent.putExtra("view_only", true);
    }

    public static void setGroupName(Intent intent, String groupName) {
        intent.putExtra("group_name", groupName);
    }

    public static void putCommonExample(Intent intent) {
        intent.putExtra("common_example", 1);
    }

    public static ExampleFragment buildFragment(Intent intent) {
        ExampleFragment f;
        // The default 0 keeps ExampleFragment. Any other value, such as the 1 written by
        // putCommonExample, selects ExampleMessageFragment.
        int type = intent.getIntExtra("common_example", 0);
        if (type == 0) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(ExampleFragment.class, intent);
        } else {
            f = MGBaseFragmentActivity.getFragmentFromIntent(ExampleMessageFragment.class, intent);
        }
        return f;
    }

    @Override
    protected Fragment createDefaultFragment() {
        return buildFragment(getIntent());
    }

    @Override
    public void onBackPressed() {
        // The press reaches the default handling only when
        // UIAction.hasActiveContentFragmentInActivity returns false; otherwise this method
        // consumes it without further action.
        if (!UIAction.hasActiveContentFragmentInActivity(this)) {
            super.onBackPressed();
        }
    }
}
