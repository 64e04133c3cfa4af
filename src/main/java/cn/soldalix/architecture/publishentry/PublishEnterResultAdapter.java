/*
 * Binds a sectioned list of ExtraItem rows: header rows show the section header text, centered,
 * and item rows show the item's name. Null header or name text is shown as empty.
 */
package cn.soldalix.architecture.publishentry;

import android.view.Gravity;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;

public class PublishEnterResultAdapter extends BaseSectionQuickAdapter<PublishEnterResultSection, BaseRVHolderWrapper> {


            protected PublishEnterResultAdapter() {
                // pref_item_a is the item layout and list_section_item the header layout; the data
                // starts out null.
                super(R.layout.pref_item_a, R.layout.list_section_item, null);
            }

            @Override
            protected void convert(BaseRVHolderWrapper helper, PublishEnterResultSection item) {
                helper.setText(R.id.key, StringUtils.nullToEmpty(item.t.name));
            }

            @Override
            protected void convertHead(BaseRVHolderWrapper helper, PublishEnterResultSection item) {
                TextView textView = helper.getView(R.id.section_title);
                // Only header rows are centered; item rows keep their layout's gravity.
                textView.setGravity(Gravity.CENTER);
                textView.setText(StringUtils.nullToEmpty(item.header));
            }
        }
