/*
 * Variant of the client picker for use without a title: it uses a plain list layout and turns off
 * the subtitle and add button. It returns the chosen client under "text" like its parent, plus a
 * "type" extra of "16". Loading, caching and search are inherited unchanged.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SelectCrmClientTabFragment")
public class SelectCrmClientTabFragment extends SelectCrmClientFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.list_view;
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected void returnClientResult(CrmClientInfoResp.ClientInfo itemData) {
        Intent intent = new Intent();
        intent.putExtra("type", "16");
        intent.putExtra("text", itemData.toJson5());
        setResultAndFinish(intent);
    }
}
