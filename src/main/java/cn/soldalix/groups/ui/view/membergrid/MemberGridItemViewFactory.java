package cn.soldalix.groups.ui.view.membergrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;

/**
 * Makes the extra tiles of a {@link MemberGridView}: type 0 is the add tile, type 1 the delete
 * tile. Each tile is the layout {@link #getLayoutRes} names with the icon {@link #getIconRes}
 * names set on the view {@link #getImageView} finds.
 */
public class MemberGridItemViewFactory {

    /**
     * A count a factory may give; the grid shows its tiles by its flags (the members grids'
     * factory gives 0 and still makes the add and delete tiles).
     */
    protected int getItemCount() {
        return 2;
    }

    protected int getIconRes(int type) {
        return type == 0 ? R.drawable.ic_grid_add : R.drawable.ic_grid_del_normal;
    }

    protected int getLayoutRes(int type) {
        return R.layout.grid_item_del;
    }

    protected ImageView getImageView(View convertView) {
        View icon = convertView.findViewById(R.id.icon);
        if (icon instanceof ImageView) {
            return (ImageView) icon;
        }
        return convertView instanceof ImageView ? (ImageView) convertView : null;
    }

    public View getView(int type, View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(getLayoutRes(type), parent, false);
        }
        ImageView imageView = getImageView(view);
        if (imageView != null) {
            imageView.setImageResource(getIconRes(type));
        }
        return view;
    }
}
