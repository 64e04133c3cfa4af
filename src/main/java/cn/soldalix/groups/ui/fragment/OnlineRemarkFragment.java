/*
 * Shows the remark of a recording. The caller hands in raw text through setRemark before onCreate
 * runs. onCreate parses that text into a RecordingInfo, and onViewCreated copies its remark into
 * the text view, showing nothing when there was no text.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.RecordingInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 远程录音备注
 */
@FragmentName("OnlineRemarkFragment")
public class OnlineRemarkFragment extends TitleBarFragment {

    private String remarkText;
    private RecordingInfo remarkData;

    public void setRemark(String remark) {
        // Must be called before onCreate, because that is the only place the text is parsed.
        remarkText = remark;
    }

    @Override
    protected int popFragment() {
        // Here popFragment supplies the layout resource used for the body of the title bar.
        return R.layout.online_record_remark_text;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty remark leaves remarkData null, and onViewCreated then leaves the layout
        // unchanged.
        if (StringUtils.isEmpty(remarkText)) {
            return;
        }
        remarkData = RecordingInfo.parse(remarkText);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (remarkData == null) {
            return;
        }
        TextView remarkEdit = (TextView) view.findViewById(R.id.remark_content);
        // A null remark inside the parsed data is shown as empty text.
        remarkEdit.setText(StringUtils.nullToEmpty(remarkData.getRemark()));
    }
}
