package cn.soldalix.groups.ui.view.holder;

import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;

/** The views of a titled row with a value (list_enhance_section_item). */
public class EnhanceSectionViewHolder {
    public TextView title;
    public TextView value;

    public void init(View view) {
        title = (TextView) view.findViewById(R.id.title);
        value = (TextView) view.findViewById(R.id.value);
    }
}
