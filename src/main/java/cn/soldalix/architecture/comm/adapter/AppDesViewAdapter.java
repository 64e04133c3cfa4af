/*
 * Binds GroupApp rows into a member-list style row showing an icon, a name, a description with
 * named mentions rendered, and a creation time when one exists. parseDescription caches the
 * rendered text in item.parseDes, so mention parsing runs once for each item that contains a
 * mention. The keyword is only stored and returned by its getter.
 */
package cn.soldalix.architecture.comm.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.List;

public class AppDesViewAdapter extends SimpleAdapter<ContentQueries.GroupApp> {

    private Context mContext;
    private String keyword;

    public AppDesViewAdapter(Context context, int layoutResId, List<ContentQueries.GroupApp> data) {
        super(layoutResId, data);
        mContext = context;
    }

    public AppDesViewAdapter(Context context, @Nullable List<ContentQueries.GroupApp> data) {
        super(R.layout.group_member_list_item, data);
        mContext = context;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * A cached parseDes wins. Otherwise it returns the raw des, rendering and caching it only when
     * a named mention is found, so text without mentions is checked again on every bind.
     */
    protected String parseDescription(Context context, ContentQueries.GroupApp item) {
        String des = item.parseDes;
        if (des != null) {
           return des;
        }

        des = item.des;
        if (StringUtil.isNotEmpty(des) && MentionUtils.NAMED_MENTION_PATTERN.matcher(des).find()) {
            des = MentionUtils.parseMentions(context, des).toString();
            item.parseDes = des;
        }
        return des;

    }

    @Override
    protected void convert(BaseRVHolderWrapper holder, ContentQueries.GroupApp item) {
        super.convert(holder, item);
        ImageView imageView = holder.getView(R.id.icon);
        String iconUrl = item.getMsgIconNormal();
        ImageLoader.displayImage(mContext, iconUrl, imageView, R.drawable.white);
        View toggle = holder.getView(R.id.checkbox);
        // Layouts without a checkbox skip this step; where one exists it is hidden.
        if (ViewUtil.isNotNull(toggle)) {
            holder.setGone(R.id.checkbox, false);
        }
        holder.setText(R.id.name, StringUtil.nullToEmpty(item.getName()));
        String description = parseDescription(mContext, item);
        // An empty or null description shows the no_lastest_msg string instead.
        holder.setText(R.id.mobile_num, StringUtil.isNotEmpty(description) ? description : mContext.getString(R.string.no_lastest_msg));
        String createTime = item.createTime;
        boolean hasCreateTime = !StringUtil.isEmpty(createTime);
        // The time view is visible only when createTime is non-empty.
        holder.setGone(R.id.subjects, hasCreateTime);
        if (hasCreateTime) {
            // createTime is read as a GMT timestamp and shown down to the minute.
            String time = TimeFormatUtil.formatDateTimeMinuteDate(mContext, TimeFormatUtil.parseGmtTime(mContext, createTime));
            holder.setText(R.id.subjects, time);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Swaps the list without a change notification, so rows update only on the next notify or
     * rebind.
     */
    public void setData(List<ContentQueries.GroupApp> data) {
        mData = data;
    }
}
