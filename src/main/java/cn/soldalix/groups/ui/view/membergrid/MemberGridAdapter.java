package cn.soldalix.groups.ui.view.membergrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The members of a {@link MemberGridView}. Subclasses make each member's cell in
 * {@link #getView(View, LayoutInflater, ViewGroup, int)}; the grid adds its add and delete tiles
 * after them. {@link #getFlags()} reads the flags of the grid the adapter is shown in.
 */
public abstract class MemberGridAdapter extends BaseAdapter {

    private MemberGridView gridView;

    void attach(MemberGridView gridView) {
        this.gridView = gridView;
    }

    public MemberGridView getGridView() {
        return gridView;
    }

    /**
     * The flags of the grid showing this adapter, 0 before it is shown.
     */
    public int getFlags() {
        return gridView == null ? 0 : gridView.getFlags();
    }

    public abstract View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, LayoutInflater.from(parent.getContext()), parent, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
