/*
 * Reuses the course selection list to pick an invoice type, without a footer, and returns the
 * chosen category to the caller as JSON under the text extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 选择发票类型
 */
@FragmentName("SelectInvoiceTypeFragment")
public class SelectInvoiceTypeFragment extends SelectCourseFragment {

    @Override
    protected int getTitleRes() {
        return R.string.invoice_type;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView instanceof ListView) {
            ListView listView = (ListView) adapterView;
            // Header rows are skipped: with one header, position 0 gives -1 and is ignored.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        Object item = adapterView.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        CategoryResp.Category category = (CategoryResp.Category) item;
        // Categories without an id are not returned, so the screen stays open.
        if (category.getId() == null) {
            return;
        }

        Intent data = new Intent();
        data.putExtra("text", category.toJson());
        setResultAndFinish(data);
    }
}
