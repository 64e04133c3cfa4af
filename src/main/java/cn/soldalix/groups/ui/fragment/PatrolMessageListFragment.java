/*
 * Reuses SearchMessageFragment's message list for patrol messages and changes only fixed values:
 * the fromWhere code set in onCreate, the single notify argument from getNotifyArgs, and an empty
 * getCourseInfoStore. newIntent opens it in NormalActivity with the search options stored as JSON
 * under "options".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("PatrolMessageListFragment")
public class PatrolMessageListFragment extends SearchMessageFragment {

    /**
     * 构造启动这个fragment的intent
     */
    public static Intent newIntent(Context context, SearchOptions params) {
        // params must not be null, because toJson() is called on it.
        return NormalActivity.newIntent(context, PatrolMessageListFragment.class).
                putExtra("options", params.toJson());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so this value replaces anything the superclass set there.
        fromWhere = "121601";
    }

    @Override
    protected void getCourseInfoStore() {
    }

    @Override
    protected String[] getNotifyArgs() {
        // Returns a one-element array holding the patrol notify code.
        String[] notifys = new String[1];
        notifys[0] = "121602";
        return notifys;
    }

}
