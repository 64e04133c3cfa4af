/*
 * Searches messages as SearchMessageFragment does, but overrides setupEmptyView with an empty
 * body, so no empty-state setup runs.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;
import android.os.Bundle;

import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SearchPrincipalMailBoxFragment")
public class SearchPrincipalMailBoxFragment extends SearchMessageFragment {

    @Override
    protected void setupEmptyView(View view) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
