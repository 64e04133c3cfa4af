package cn.soldalix.groups.ui.view.membergrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * A grid of members followed by an add tile and a delete tile. Flags: 1 shows the add tile,
 * 2 shows the delete tile, 4 is delete mode (tiles hidden, adapters show their delete marks).
 * A tap tells the {@link OnGridItemClickListener} action 0 (add tile), 1 (delete tile) or 2
 * (a member, with its item).
 */
public class MemberGridView extends GridView implements AdapterView.OnItemClickListener {

    public static final int FLAG_ADD = 1;
    public static final int FLAG_DELETE = 2;
    public static final int FLAG_DELETE_MODE = 4;

    public static final int ACTION_ADD = 0;
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_ITEM = 2;

    public interface OnGridItemClickListener {
        boolean onGridItemClick(MemberGridView view, int position, int action, View itemView, Object item);
    }

    public interface OnMeasureListener {
        void onGridMeasured(MemberGridView gridView);
    }

    private static final int MAX_MEMBER_TYPES = 8;

    private int flags;
    private MemberGridAdapter members;
    private MemberGridItemViewFactory itemViewFactory = new MemberGridItemViewFactory();
    private OnGridItemClickListener gridItemClickListener;
    private OnMeasureListener onMeasureListener;
    private boolean inScrollContainer;
    private final GridAdapter gridAdapter = new GridAdapter();
    private final DataSetObserver membersObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            gridAdapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            gridAdapter.notifyDataSetInvalidated();
        }
    };

    public MemberGridView(Context context) {
        super(context);
        init();
    }

    public MemberGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MemberGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnItemClickListener(this);
        setAdapter(gridAdapter);
    }

    public void setMembers(MemberGridAdapter adapter) {
        if (members != null) {
            members.unregisterDataSetObserver(membersObserver);
        }
        members = adapter;
        if (members != null) {
            members.attach(this);
            members.registerDataSetObserver(membersObserver);
        }
        gridAdapter.notifyDataSetChanged();
    }

    public MemberGridAdapter getMembers() {
        return members;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
        refresh();
    }

    public void refresh() {
        if (members != null) {
            members.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        refresh();
    }

    public void notifyDataChanged() {
        refresh();
    }

    public void refreshMembers() {
        refresh();
    }

    /**
     * Leaves delete mode (flag 4).
     */
    public void exitDeleteMode() {
        setFlags(flags & ~FLAG_DELETE_MODE);
    }

    public void setOtherItemViewFactory(MemberGridItemViewFactory factory) {
        this.itemViewFactory = factory;
        gridAdapter.notifyDataSetChanged();
    }

    public void setOnGridItemClickListener(OnGridItemClickListener listener) {
        this.gridItemClickListener = listener;
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        this.onMeasureListener = listener;
    }

    /**
     * Inside a scroll view the grid takes the full height of its rows instead of scrolling.
     */
    public void setInScrollContainer(boolean inScrollContainer) {
        this.inScrollContainer = inScrollContainer;
        requestLayout();
    }

    public int getNumOfColumns() {
        return getNumColumns();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (inScrollContainer) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (onMeasureListener != null) {
            onMeasureListener.onGridMeasured(this);
        }
    }

    private int memberCount() {
        return members == null ? 0 : members.getCount();
    }

    private boolean showsTile(int flag) {
        return (flags & flag) != 0 && (flags & FLAG_DELETE_MODE) == 0;
    }

    /**
     * The tile types shown after the members, in order.
     */
    private int[] tiles() {
        boolean add = showsTile(FLAG_ADD) && itemViewFactory != null;
        boolean delete = showsTile(FLAG_DELETE) && itemViewFactory != null;
        if (add && delete) {
            return new int[]{ACTION_ADD, ACTION_DELETE};
        } else if (add) {
            return new int[]{ACTION_ADD};
        } else if (delete) {
            return new int[]{ACTION_DELETE};
        }
        return new int[0];
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (gridItemClickListener == null) {
            return;
        }
        int count = memberCount();
        if (position < count) {
            gridItemClickListener.onGridItemClick(this, position, ACTION_ITEM, view, members.getItem(position));
        } else {
            int[] tiles = tiles();
            int index = position - count;
            if (index < tiles.length) {
                gridItemClickListener.onGridItemClick(this, position, tiles[index], view, null);
            }
        }
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return memberCount() + tiles().length;
        }

        @Override
        public Object getItem(int position) {
            return position < memberCount() ? members.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Fixed, because the grid reads it once when the adapter is set: two tile types and up
            // to MAX_MEMBER_TYPES member types.
            return 2 + MAX_MEMBER_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            int count = memberCount();
            if (position < count) {
                return 2 + members.getItemViewType(position);
            }
            return tiles()[position - count];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int count = memberCount();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (position < count) {
                return members.getView(convertView, inflater, parent, position);
            }
            return itemViewFactory.getView(tiles()[position - count], convertView, inflater, parent);
        }
    }
}
