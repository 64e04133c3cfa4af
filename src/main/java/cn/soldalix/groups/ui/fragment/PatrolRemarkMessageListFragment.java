/*
 * Shows SearchMessageFragment results for type code "121602", with "121601" as its notify argument
 * and an empty course info store step. On detach it deletes every row of type 121602 from the
 * fragment's content uri.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("PatrolRemarkMessageListFragment")
public class PatrolRemarkMessageListFragment extends SearchMessageFragment {

    public static Intent newIntent(Context context, SearchOptions options) {
        Intent intent = NormalActivity.newIntent(context, PatrolRemarkMessageListFragment.class);
        // The search options travel as JSON under "options".
        intent.putExtra("options", options.toJson());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeCode = "121602";
    }

    @Override
    protected String[] getNotifyArgs() {
        return new String[]{"121601"};
    }

    @Override
    protected void getCourseInfoStore() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each time the fragment detaches, rows of type 121602 are removed, so that list is not
        // kept after the screen closes.
        getActivity().getContentResolver().delete(getContentUri(),
                "type=121602", null);
    }
}
