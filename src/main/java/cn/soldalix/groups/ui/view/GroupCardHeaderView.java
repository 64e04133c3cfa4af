/*
 * Header section that loads a list of group entries through a loader and shows each entry as a row
 * with an icon, a name and a check box. loadMembers stores the parent id, the user id and the
 * preselected ids, then starts loader 1 on the fragment. onCreateLoader builds or restarts a
 * GroupMemberLoader, and onLoadFinished recycles the old rows, adds one row per entry and shows or
 * hides the section. Rows whose group id is among the preselected ids are checked, and their
 * GroupRelationInfo is appended to selectedGroups; getSelectGroups returns that list with repeated
 * user ids removed. onFinishInflate must run before a load finishes, because it looks up the
 * container and the section views.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class GroupCardHeaderView extends LinearLayout implements View.OnClickListener, LoaderManager.LoaderCallbacks {
    private View sectionView;
    private LinearLayout container;
    private ArrayList<GroupListLoader.GroupEntry> members;
    private Context context;
    private String parentId, userId;
    private DisplayImageOptions imageOptions;
    private GroupMemberLoader memberLoader;
    private OnLoadFinishListener onLoadFinishListener;
    private ArrayList<String> selectedIds;
    /**
     * Pool of rows taken out of the container; addMemberView reuses these before it inflates new
     * ones.
     */
    private ArrayList<View> recycledViews;
    private OnSelectItemClickListener onSelectItemClickListener;
    /**
     * Every load appends each preselected entry, and nothing here removes entries, so repeated
     * loads add repeats that getSelectGroups filters out.
     */
    public ArrayList<GroupRelationInfo> selectedGroups = new ArrayList<GroupRelationInfo>();

    public GroupCardHeaderView(Context context) {
        this(context, null);
    }

    public GroupCardHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GroupCardHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageOptions(context, attrs);
    }

    /**
     * 对ChildView进行回收
     */
    private void recycleChildViews() {
        // Keeps removing index 0 until the container is empty, which moves every row into the pool
        // in its original order.
        while(container.getChildCount() > 0) {
            View view = container.getChildAt(0);
            if(recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(view);
            container.removeView(view);
        }
    }

    private void initImageOptions(Context context, AttributeSet attrs) {
        this.context = context;
        DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        // Resetting before loading keeps a reused row from showing the previous entry's image
        // while the new image loads.
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_class_group);
        builder.showImageForEmptyUri(R.drawable.ic_class_group);
        builder.showImageOnFail(R.drawable.ic_class_group);
        builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
        imageOptions = builder.build();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 更新成员列表选择状态
     */
    private void addMemberView(final GroupListLoader.GroupEntry member, final int position) {
        View view = null;
        // Takes the oldest recycled row first; a new row is inflated only when the pool is empty.
        if(recycledViews != null && !recycledViews.isEmpty()) {
            view = recycledViews.remove(0);
        }

        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.group_member_list_item, container, false);
        }

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(StringUtils.toDisplayText(member.getName()));
        // The row's tag is its check box, so code that holds the row can reach the box without
        // searching for it.
        view.setTag(checkBox);
        final GroupRelationInfo info = new GroupRelationInfo();

        // The fields are cross-mapped: the group id comes from the entry's number, and the user id
        // comes from the entry's group id. Repeats are later detected by that user id.
        info.setGroupId(member.getNumber());
        info.setUserType(member.getType());
        info.setUserId(member.getGroupId());
        info.setName(member.getName());
        info.setAvatar(member.getLogo());
        info.setIsGroup("ture");

        // The check state is set only from selectedIds; a row click here does not toggle the box,
        // it only notifies the listener.
        if(selectedIds != null && selectedIds.contains(member.getGroupId())) {
            checkBox.setChecked(true);
            selectedGroups.add(info);
        } else {
            checkBox.setChecked(false);
        }

        // With no logo, any pending image load on this reused icon is cancelled, so it cannot
        // later overwrite the default icon.
        if(StringUtils.isEmpty(member.getLogo())) {
            // 用默认图标
            ImageLoaderUtils.cancelDisplayTask(icon);
            icon.setImageDrawable(null);
            icon.setBackgroundResource(R.drawable.ic_class_group);
        } else {
            ImageLoaderUtils.displayImageWithOptions(
                    icon,
                    ApiUrls.getThumbUrl(member.getLogo()),
                    imageOptions);
        }
        // position and info are captured for each row, so a click reports the entry that row was
        // built for.
        view.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (onSelectItemClickListener != null) {
                    onSelectItemClickListener.onItemClick2(v, position, info);
                }
            }});
        container.addView(view);
    }
    /**
     * Removes, in place, any later entry whose user id equals an earlier one's and keeps the first
     * occurrence; user ids [a, b, a, c, b] become [a, b, c]. The inner loop walks down from the
     * end, so removing at j only shifts entries that were already checked. Returns the same list,
     * or null for null input.
     */
    public ArrayList<GroupRelationInfo> removeDuplicates(
            ArrayList<GroupRelationInfo> groupRelationInfos) {
        if(groupRelationInfos!=null){
            for(int i=0;i<groupRelationInfos.size()-1;i++){
                for(int j=groupRelationInfos.size()-1;j>i;j--){
                    if(groupRelationInfos.get(j).getUserId().equals(groupRelationInfos.get(i).getUserId())){
                        groupRelationInfos.remove(j);
                    }
                }
            }
            return groupRelationInfos;
        }
        return null;
    }
    public void loadMembers(Fragment fragment, String parentId, String userId, ArrayList<String> selectedIds) {
        this.parentId = parentId;
        this.userId = userId;
        this.selectedIds = selectedIds;
        // initLoader reuses an existing loader with id 1 on that fragment and delivers its data if
        // it is already loaded; otherwise it calls onCreateLoader.
        fragment.getLoaderManager().initLoader(1, null, this);
    }
    public ArrayList<GroupRelationInfo> getSelectGroups() {
        return removeDuplicates(selectedGroups);
    }
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch(id) {
        case 1:
            // The loader is built once, with the ids stored by loadMembers; on later creation
            // requests the existing instance is signalled with onContentChanged instead of being
            // rebuilt.
            if(memberLoader == null) {
                memberLoader = new GroupMemberLoader(context, this.parentId, this.userId);
            } else {
                memberLoader.onContentChanged();
            }
            return memberLoader;
        }
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sectionView = this.findViewById(R.id.section);
        // The section header stays hidden until a load returns at least one entry.
        sectionView.setVisibility(View.GONE);
        container = (LinearLayout) this.findViewById(R.id.root_view);
        TextView title=(TextView) this.findViewById(R.id.section_title);
        title.setText(R.string.group_heaher_view);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        switch(id) {
        case 1:
            // The old rows go to the pool first, so the rows added below can reuse them.
            recycleChildViews();
            this.members = (ArrayList<GroupListLoader.GroupEntry>) data;
            if(this.members == null || this.members.isEmpty()) {
                if(container != null) {
                    container.setVisibility(View.GONE);
                    sectionView.setVisibility(View.GONE);
                }
            } else {

                for(int i=0; i < this.members.size(); i++) {
                    GroupListLoader.GroupEntry member = this.members.get(i);
                    addMemberView(member, i);
                }
                container.setVisibility(View.VISIBLE);
                sectionView.setVisibility(View.VISIBLE);
            }
            // Called after every load, empty or not, so setOnLoadFinish has to be called before
            // loading.
            onLoadFinishListener.onLoadFinish();
            break;
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void setOnLoadFinish(OnLoadFinishListener onLoadFinish) {
        this.onLoadFinishListener = onLoadFinish;
    }

    public static interface OnLoadFinishListener {
        void onLoadFinish();
    }

    public void setOnSelectItemClickListener(OnSelectItemClickListener onSelectItemClickListener) {
        this.onSelectItemClickListener = onSelectItemClickListener;
    }

    public static interface OnSelectItemClickListener {
        void onItemClick2(View view, int position, GroupRelationInfo info);
    }


    /**
     * Narrows the inherited query to rows of type "18" whose status is not 'd'. The pId
     * placeholder is filled with ownerId, which is the third constructor argument, and the userId
     * placeholder is filled with the superclass's userId field.
     */
    static class GroupMemberLoader extends GroupListLoader {
        private String ownerId;
        public GroupMemberLoader(Context context, String pid, String ownerId) {
            super(context, pid, new String[]{"18"}, null);
            this.ownerId = ownerId;
        }

        @Override
        protected void buildSelection() {
            selection="MGroup.pId=? AND MGroup.userId=? AND MGroup.status NOT IN ('d') AND MGroup.type=?";
            selectionArgs=new String[]{this.ownerId, this.userId, "18"};
        }

    }
}
