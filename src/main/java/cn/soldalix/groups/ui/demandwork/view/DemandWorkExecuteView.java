/*
 * Shows one executor row: a label built from job and name, and a numeric field for work hours
 * whose text is written straight back into the bound GroupRelationInfo. setData binds the info and
 * fills both views. After that, every edit updates info.value, so getGroupRelationInfo returns the
 * edited object. Clicks are forwarded to an optional OnExecuteListener.
 */
package cn.soldalix.groups.ui.demandwork.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 执行人View
 */
public class DemandWorkExecuteView extends LinearLayout implements View.OnClickListener, TextWatcher {
    private TextView keyView;
    private EditText valueView;
    private GroupRelationInfo relationInfo;

    public DemandWorkExecuteView(Context context) {
        this(context, null);
    }

    public DemandWorkExecuteView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DemandWorkExecuteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    //初始化view
    private void initView() {

        setOrientation(HORIZONTAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root attaches the layout's children directly to this
        // horizontal LinearLayout, so key and value are looked up inside it.
        View view = inflater.inflate(R.layout.pref_item_edit_text, this);

        keyView = (TextView) view.findViewById(R.id.key);
        valueView = (EditText) view.findViewById(R.id.value);
        valueView.addTextChangedListener(this);
        // Decimal number input lets hours such as 1.5 be typed, but the value is still stored as
        // text.
        valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueView.setHint("输入工时");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Precondition: relationInfo must already be set by setData, because every text change
        // lands here. The stored value is the raw text, e.g. "2.5", or "" when the field is
        // cleared.
        relationInfo.value = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public GroupRelationInfo getGroupRelationInfo() {
        return relationInfo;
    }

    OnExecuteListener eventListener;

    @Override
    public void onClick(View view) {
        // Does nothing when no listener has been set through setEventListener.
        if (eventListener != null)
            eventListener.onExecute(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    //设置数据
    public void setData(GroupRelationInfo info) {

        // Assigned before valueView.setText below, because setText fires afterTextChanged, which
        // writes into relationInfo.value.
        relationInfo = info;
        StringBuilder buffer = new StringBuilder();
        String job = info.getJob();
        if (StringUtils.isNotEmpty(job)) {
            // Example: job "Dev" and name "Li" give the label "Dev Li". An empty job gives just
            // the name, and a null name adds nothing.
            buffer.append(job).append(" ");
        }
        buffer.append(StringUtils.nullToEmpty(info.getName()));
        keyView.setText(buffer.toString());

        String value = info.value;
        valueView.setText(StringUtils.nullToEmpty(value));

        //PM不编辑
        if ("PM".equals(info.getJob())) {
            valueView.setVisibility(GONE);
        }
    }

    //设置点击事件
    public void setEventListener(OnExecuteListener listener) {
        eventListener = listener;
    }

    //点击事件的回调
    public interface OnExecuteListener {
        public void onExecute(DemandWorkExecuteView view);
    }
}
