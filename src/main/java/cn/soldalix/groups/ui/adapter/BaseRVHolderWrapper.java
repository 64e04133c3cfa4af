package cn.soldalix.groups.ui.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * The holder of the project's quick adapters. Adapters that build their own holders record the
 * view type they made it for in {@link #viewType}.
 */
public class BaseRVHolderWrapper extends BaseViewHolder {

    public int viewType;

    public BaseRVHolderWrapper(View view) {
        super(view);
    }
}
