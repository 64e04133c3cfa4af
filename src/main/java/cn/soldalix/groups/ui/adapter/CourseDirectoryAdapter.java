/*
 * Shows a course outline as an expandable list in which each header row can open a detail row
 * directly beneath it, and the detail row holds a nested list of that outline's media files.
 * Opening an outline inserts a second reference to the same outline into directories, so one list
 * backs both row kinds. childPositions tells getItemViewType which indices are detail rows, and
 * expandedPositions tells header binding which arrow to draw. The click handler keeps all three
 * lists in step by shifting recorded indices after each insert or removal, then refreshes the
 * whole list. Media taps from any nested list go to the one listener set here.
 */
package cn.soldalix.groups.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseOutline;
import cn.soldalix.groups.logic.transport.data.MediaFile2;

import java.util.ArrayList;
import java.util.List;

public class CourseDirectoryAdapter extends RecyclerView.Adapter {
    private List<CourseOutline> directories = new ArrayList<>(); // 课程大纲列表
    /**
     * Indices in directories that are bound as detail rows; an entry is added one past the header
     * that was clicked open.
     */
    private List<Integer> childPositions = new ArrayList<>(); // 下拉列表位置记录
    /**
     * Indices of header rows shown as open, including outlines without media, which open without
     * adding a detail row.
     */
    private List<Integer> expandedPositions = new ArrayList<>(); // 展开状态记录
    /**
     * Receives media taps forwarded from every nested detail list.
     */
    private OnDirectoryItemClickListener listener;

    public void setOnDirectoryClickListener(OnDirectoryItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept and later changed in place on expand and collapse. Both position lists are
     * cleared.
     */
    public void setData(List<CourseOutline> directories) {
        this.directories = directories;
        childPositions.clear();
        expandedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts detail rows too, since an open outline with media takes two entries in
        // directories.
        return directories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A linear scan over childPositions; any index not found there binds as a header.
        for (int pos : childPositions) {
            if (pos == position) return 1; // 下拉列表返回type为1
        }
        return 0; // 一级列表返回type为0
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DirectoryViewHolder) {
            ((DirectoryViewHolder) holder).bind(position);
        } else if (holder instanceof DetailListViewHolder) {
            ((DetailListViewHolder) holder).bind(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new DirectoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_directory, parent, false));
            case 1:
                return new DetailListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_directory_detail_list, parent, false));
            // Any type other than 1 gets a header view; getItemViewType only returns 0 or 1.
            default:
                return new DirectoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_directory, parent, false));
        }
    }

    /**
     * 课程大纲上下拉列表
     */
    private class DirectoryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView arrowView;
        private final TextView nameView;

        DirectoryViewHolder(final View itemView) {
            super(itemView);
            arrowView = itemView.findViewById(R.id.iv_more);
            nameView = itemView.findViewById(R.id.tv_name);
            // The click listener is attached once per holder and reads getLayoutPosition at click
            // time, so a recycled holder acts on the row it currently shows.
            bindClick(itemView);
        }

        private void bindClick(final View itemView) {
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An outline counts as open when its current header index appears in
                            // expandedPositions.
                            boolean collapsed = true;
                            for (int pos : expandedPositions) {
                                if (pos == getLayoutPosition()) {
                                    collapsed = false;
                                    break;
                                }
                            }
                            int childPosition = getLayoutPosition() + 1;
                            // Outlines with no media only flip the arrow and their open flag; no
                            // detail row is inserted or removed and no refresh is requested, so
                            // the arrow is changed directly here.
                            if (directories.get(getLayoutPosition()).getMedias() == null || directories.get(getLayoutPosition()).getMedias().size() == 0) {
                                if (collapsed) { // 下拉状态点击时
                                    expandedPositions.add(getLayoutPosition());
                                    arrowView.setBackgroundResource(R.drawable.ic_praxis_arrow_up);
                                } else { //收缩状态点击时
                                    expandedPositions.remove(Integer.valueOf(getLayoutPosition()));
                                    arrowView.setBackgroundResource(R.drawable.ic_praxis_arrow_down);
                                }
                            } else {
                                if (collapsed) { // 下拉状态点击时
                                    arrowView.setBackgroundResource(R.drawable.ic_praxis_arrow_up);
                                    // The same outline object is inserted right after its header,
                                    // and the detail row reads its media from it.
                                    directories.add(childPosition, directories.get(getLayoutPosition()));

                                    expandedPositions.add(getLayoutPosition()); // 增加展开位置
                                    // 修改已展开非本次展开位置
                                    for (int i = 0; i < expandedPositions.size(); i++) {
                                        int pos = expandedPositions.get(i);
                                        if (pos > getLayoutPosition()) {
                                            expandedPositions.set(i, ++pos);
                                        }
                                    }

                                    for (int i = 0; i < childPositions.size(); i++) {
                                        int pos = childPositions.get(i);
                                        if (pos > childPosition) {
                                            childPositions.set(i, ++pos);
                                        }
                                    }

                                    // Added after the shift loop so the new index itself is not
                                    // shifted.
                                    childPositions.add(childPosition); //增加列表位置
                                } else { // 收缩状态点击时
                                    arrowView.setBackgroundResource(R.drawable.ic_praxis_arrow_down);

                                    // The detail row sits one past its header, so removing there
                                    // drops the duplicate outline reference and keeps the header.
                                    directories.remove(childPosition);

                                    expandedPositions.remove(Integer.valueOf(getLayoutPosition())); // 移除收起的位置
                                    // 修改已展开非本次收起位置
                                    for (int i = 0; i < expandedPositions.size(); i++) {
                                        int pos = expandedPositions.get(i);
                                        if (pos > getLayoutPosition()) {
                                            expandedPositions.set(i, --pos);
                                        }
                                    }

                                    // Only entries strictly greater than the removed index move
                                    // down; the entry equal to it stays as is, so the removal by
                                    // value below still finds it.
                                    for (int i = 0; i < childPositions.size(); i++) {
                                        int pos = childPositions.get(i);
                                        if (pos > childPosition) {
                                            childPositions.set(i, --pos);
                                        }
                                    }

                                    childPositions.remove(Integer.valueOf(childPosition)); //移除该列表位置记录
                                }


                                // A full refresh rebinds every row, so headers redraw their arrows
                                // from the shifted expandedPositions and view types are read again
                                // from childPositions.
                                notifyDataSetChanged();
                            }
                        }
                    }
            );
        }

        /**
         * The arrow comes from expandedPositions rather than from the holder, so a recycled view
         * shows the state of the row it is bound to.
         */
        void bind(int position) {
            nameView.setText(directories.get(position).getName());
            arrowView.setBackgroundResource(expandedPositions.contains(position) ? R.drawable.ic_praxis_arrow_up : R.drawable.ic_praxis_arrow_down);
        }
    }

    /**
     * 课程大纲下拉内容文件列表
     */
    private class DetailListViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final RecyclerView recyclerView;

        DetailListViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            recyclerView = itemView.findViewById(R.id.recycleView);
        }

        void bind(int position) {
            // Each bind builds a new layout manager and a new adapter over the outline at this
            // index, so a recycled detail holder never keeps another outline's media.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext());

            CourseDirectoryDetailAdapter courseDirectoryDetailAdapter = new CourseDirectoryDetailAdapter(directories.get(position).getMedias());
            recyclerView.setAdapter(courseDirectoryDetailAdapter);
            recyclerView.setLayoutManager(linearLayoutManager);

            courseDirectoryDetailAdapter.setOnItemClickListener(new CourseDirectoryDetailAdapter.OnDirectoryItemClickListener() {
                @Override
                public void onItemClick(MediaFile2 item) {
                    // Passes the tapped media file on to the outer adapter's listener.
                    listener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Receives the media file tapped in any nested detail list.
     */
    public interface OnDirectoryItemClickListener {
        void onItemClick(MediaFile2 item);
    }
}
