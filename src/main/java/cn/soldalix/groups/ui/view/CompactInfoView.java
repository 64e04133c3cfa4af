/*
 * Renders details parsed by RewardInfo from a message's extension string as stacked text lines:
 * name, money, and either one date or a start-end range. setCompactInfo first moves every child
 * into a pool, then addInfoLine formats each line and takes a pooled view before inflating a new
 * one, so rebinding reuses views. An empty or unparsable extension hides the whole view.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.RewardInfo;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * 协议信息
 */
public class CompactInfoView extends LinearLayout {

    /**
     * Views removed by recycleChildren and waiting for reuse; created on the first recycle.
     */
    private ArrayList<View> recycledViews;
    private LayoutInflater inflater;

    public CompactInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CompactInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CompactInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    @TargetApi(21)
    public CompactInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
    }

    public void setCompactInfo(MessageDetail d) {
        recycleChildren();

        final String info = d.getExtensionType();
        if (StringUtil.isEmpty(info)) {
            setVisibility(GONE);
            return;
        }

        RewardInfo rewardInfo = RewardInfo.parse(info);
        if (rewardInfo == null) {
            setVisibility(GONE);
            return;
        }

        // Shown again, since an earlier bind may have hidden it.
        setVisibility(VISIBLE);

        // 名称
        if (!StringUtil.isEmpty(rewardInfo.getName())) {
            addInfoLine(getContext(), rewardInfo.getName(), 0);
        }

        // 金额
        if (rewardInfo.getMoney() != null) {
            addInfoLine(getContext(), String.valueOf(rewardInfo.getMoney()), 1);
        }

        // 时间
        if (!StringUtil.isEmpty(rewardInfo.getTime())
                && StringUtil.isEmpty(rewardInfo.getEndTime())) {
            // Handles a start time with no end time; an unparsable date returns, leaving only the
            // name and money lines. This branch and the next are exclusive.
            Date date = TimeFormatUtil.parseDate(getContext(), rewardInfo.getTime());
            if (date == null) {
                return;
            }
            addInfoLine(getContext(), getContext().getString(R.string.compact_date_fmt, TimeFormatUtil.formatDate(getContext(), date)), 2);
        }

        // 时间
        if (!StringUtil.isEmpty(rewardInfo.getTime())
                && !StringUtil.isEmpty(rewardInfo.getEndTime())) {
            // With both times set, both must parse or no time line is added.
            Date startDate = TimeFormatUtil.parseDate(getContext(), rewardInfo.getTime());
            if (startDate == null) {
                return;
            }
            Date endDate = TimeFormatUtil.parseDate(getContext(), rewardInfo.getEndTime());
            if (endDate == null) {
                return;
            }
            final String time = getContext().getString(R.string.compact_time_fmt, TimeFormatUtil.formatDate(getContext(), startDate),
                    TimeFormatUtil.formatDate(getContext(), endDate));
            addInfoLine(getContext(), time, 2);
        }
    }

    private void recycleChildren() {
        // Removes index 0 until none remain, so the pool keeps the views in their shown order.
        while (getChildCount() > 0) {
            View view = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(view);
        }
    }

    private void addInfoLine(Context context, String content, int type) {
        // Types 0 and 1 wrap the text in the name or money format, 2 uses it as given, and any
        // other type yields null, which the empty check drops.
        switch (type) {
            case 0:
                content = context.getString(R.string.compact_name_fmt, content);
                break;
            case 1:
                content = context.getString(R.string.compact_money_fmt, content);
                break;
            case 2:
                break;
            default:
                content = null;
                break;
        }
        if (StringUtil.isEmpty(content)) {
            return;
        }
        View view;

        if (recycledViews != null && !recycledViews.isEmpty()) {
            // Takes from the front of the pool before inflating anything new.
            view = recycledViews.remove(0);
        } else {
            LayoutInflater inflater = getInflater();
            view = inflater.inflate(R.layout.plan_log_text, this, false);
        }

        TextView contentView = (TextView) view.findViewById(R.id.log_content);
        if (type == 2) {
            // Reused views may carry spacing from an earlier type, so both branches set it: extra
            // space for time lines, the default of 0 added and 1x otherwise.
            contentView.setLineSpacing(getResources().getDimension(R.dimen.compact_time_height), 0f);
        } else {
            contentView.setLineSpacing(0f, 1f);
        }
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(content);

        addView(view);
    }

    private LayoutInflater getInflater() {
        // Created once and reused for every inflate.
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        return inflater;
    }
}
