/*
 * Activity that hosts PublishEvaluationQuicklyFragment for a quick evaluation in one group.
 * createIntent serializes the related entries, and the categories when given, to JSON with Gson so
 * they travel as string extras; onCreate then builds the fragment from that intent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PublishEvaluationQuicklyFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

public class PublishEvaluationQuickly extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String groupName, String groupNumber,
                                      String messageType, ArrayList<GroupRelationInfo> infos,
                                      List<CategoryResp.Category> categoryList) {
        Intent intent = new Intent(context, PublishEvaluationQuickly.class);
        // The value stored as group_number is whatever the caller passes; NfcStart passes a group
        // id here.
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("json_string", GsonUtil.getGson().toJson(infos));
        // The extra is left out entirely when the list is null, as it is for code-0 scans from
        // NfcStart.
        if (categoryList != null) {
            intent.putExtra("categories", GsonUtil.getGson().toJson(categoryList));
        }
        return intent;
    }

    public static PublishEvaluationQuicklyFragment getEvaluationFragment(Intent intent) {
        return getFragmentFromIntent(PublishEvaluationQuicklyFragment.class, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Added only on first creation; after a restore the fragment manager brings back the
        // earlier fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, getEvaluationFragment(getIntent())).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing in landscape and works normally in portrait.
        if (!UIAction.isLandscape(this)) {
            super.onBackPressed();
        }
    }
}
